/*
 * Checks that Bstts, set up with the OS engine config, speaks through the platform TextToSpeech.
 * Text given before the engine is ready is spoken once onInit(SUCCESS) is fired by hand through
 * the Robolectric shadow, and text given after that is spoken at once.
 */
package com.ixvoro.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BsttsTest {

    @Test
    public void speaksTextThroughTheSystemEngine() {
        Application app = ApplicationProvider.getApplicationContext();
        Bstts tts = Bstts.getInstance().init(app, BsTTSConfig.newOSConfig());
        // said before the engine is ready: spoken once it is
        tts.speak("13812345678");
        shadowOf(Looper.getMainLooper()).idle();
        // Taken as the last TextToSpeech created; this is the engine only if init made it and
        // nothing created another one afterwards.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Under Robolectric the engine never reports ready by itself, so the init callback is
        // fired here by hand.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("13812345678", shadowOf(engine).getLastSpokenText());

        tts.speak("取件码 0815");
        assertEquals("取件码 0815", shadowOf(engine).getLastSpokenText());
    }
}
