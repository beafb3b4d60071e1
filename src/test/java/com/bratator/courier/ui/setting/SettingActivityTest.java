/*
 * Checks that flipping the scan-voice toggle in SettingActivity saves the opposite of the stored
 * value, both in the stored config and on the server. MainActivity starts first so that the stored
 * config exists. The test then flips the toggle, waits for the stored value to change, and finally
 * asks the server directly through settingGet.
 */
package com.bratator.courier.ui.setting;

import static com.bratator.courier.ui.base.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;
import androidx.lifecycle.LiveData;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.bean.BaseLiveResponse;
import com.bratator.courier.bean.response.Config;
import com.bratator.courier.net.NetManager;
import com.bratator.courier.ui.main.MainActivity;
import com.bratator.courier.util.UserKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scan-voice setting, saved to the server and to the stored config. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private static final String MOBILE = "13800000004";
    private static final String PASSWORD = "qa7x9k2m";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = startBackend();
        register(MOBILE, PASSWORD);
        loginAs(MOBILE, PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scanVoiceToggleIsSavedToTheServerAndTheStoredConfig() {
        // Main loads the server's settings into the stored config
        start(MainActivity.class);
        // readConfig stays null until Main's settings request has been answered and stored.
        waitFor("the stored config", () -> UserKt.readConfig() != null);
        // A null scanVoice counts as false, as it does in serverScanVoice below.
        boolean before = Boolean.TRUE.equals(UserKt.readConfig().getScanVoice());

        SettingActivity setting = start(SettingActivity.class);
        ToggleButton voice = setting.findViewById(R.id.tbVoice);
        assertEquals(before, voice.isChecked());
        voice.performClick();
        waitFor("the saved config", () -> Boolean.valueOf(!before).equals(UserKt.readConfig().getScanVoice()));
        assertEquals(!before, voice.isChecked());
        assertEquals(!before, serverScanVoice());
    }

    private static boolean serverScanVoice() {
        // observeForever needs no lifecycle owner; the one-element array lets the lambda hand the
        // answer out, since captured locals must be effectively final.
        LiveData<BaseLiveResponse<Config>> data = NetManager.getLiveData().settingGet();
        final Object[] value = new Object[1];
        data.observeForever(v -> value[0] = v);
        waitFor("the server's settings", () -> value[0] != null);
        @SuppressWarnings("unchecked")
        BaseLiveResponse<Config> response = (BaseLiveResponse<Config>) value[0];
        // Status 1 means the server answered the settings request successfully.
        assertTrue(response.getStatus() == 1);
        return Boolean.TRUE.equals(response.getResult().getScanVoice());
    }
}
