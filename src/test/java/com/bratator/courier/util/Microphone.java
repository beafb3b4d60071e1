package com.bratator.courier.util;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The microphone for runs on the host (there is none): Robolectric's MediaRecorder, which on stop
 * writes the recording to the output file as an AMR-NB file of silence as long as the recording
 * ran (one 12.2 kbit/s frame per 20 ms). Use with {@code @Config(shadows = Microphone.class)}.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private static final int FRAME_MS = 20;
    private static final int FRAME_BYTES = 32;
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long frames = Math.max(1, (System.currentTimeMillis() - startedAt) / FRAME_MS);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            byte[] frame = new byte[FRAME_BYTES];
            frame[0] = 0x3C; // mode 7 (12.2 kbit/s), quality bit set; the rest is silence
            for (long i = 0; i < frames; i++) out.write(frame);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write the recording " + getOutputPath(), e);
        }
    }
}
