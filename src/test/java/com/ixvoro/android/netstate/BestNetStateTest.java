/*
 * Checks that BestNetState.available follows the active network reported by Robolectric's
 * ConnectivityManager shadow. After BestNetState.init with the application, the test switches the
 * active NetworkInfo between a connected Wi-Fi network, a disconnected one and none at all. It
 * reads available after each switch without idling any looper, so the value is expected to reflect
 * the change at once.
 */
package com.ixvoro.android.netstate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BestNetStateTest {

    @Test
    public void availableFollowsTheDevicesConnectivity() {
        Application app = ApplicationProvider.getApplicationContext();
        // init receives the application context before the first check, and every check then goes
        // through the same ConnectivityManager shadow.
        BestNetState.init(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(BestNetState.available());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(BestNetState.available());

        // With no active network at all, available must also be false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(BestNetState.available());
    }
}
