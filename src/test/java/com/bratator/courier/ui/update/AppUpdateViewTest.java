/*
 * Checks the update flow from the login screen. The test publishes a release with versionCode 999
 * through the backend's publish endpoint, taps the update link and waits for UpdateDialog to show
 * the release notes. Tapping the dialog's button must then start an install intent for an APK.
 * setUp prepares what the update library needs under Robolectric: it empties FileProvider's static
 * root cache and creates BestProvider by hand from its manifest entry. tearDown cancels any
 * running update and stops the server.
 */
package com.bratator.courier.ui.update;

import static com.bratator.courier.ui.base.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import androidx.test.core.app.ApplicationProvider;
import com.ixvoro.android.appupdate.AppUpdate;
import com.ixvoro.android.kit.view.BestProvider;
import org.robolectric.Robolectric;
import android.content.Intent;
import android.widget.TextView;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.ui.login.LoginActivity;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The update check: a newer release on the update server is downloaded and offered in UpdateDialog. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateViewTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // as on a device, the system creates the kit's provider, which initialises BestKit
        // (Robolectric does not create the manifest's providers by itself)
        Application app = ApplicationProvider.getApplicationContext();
        // FileProvider keeps each authority's roots in a static cache: drop the last test's folders
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so it is reached through reflection.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // GET_META_DATA makes the resolved info carry the provider's manifest meta-data, which
        // create receives.
        ProviderInfo info = app.getPackageManager().resolveContentProvider(
                app.getPackageName() + ".BestProvider", PackageManager.GET_META_DATA);
        // create calls the provider's onCreate with that info, the way the system would at app
        // start.
        Robolectric.buildContentProvider(BestProvider.class).create(info);
        server = startBackend();
    }

    @After
    public void tearDown() {
        // Cancels the update before stopping the server, so no transfer keeps running into the
        // next test.
        AppUpdate.get().cancel();
        server.stop();
    }

    @Test
    public void checkFindsTheNewReleaseAndOffersItsNotes() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // 999 is treated as a newer release, as the dialog appearing shows.
        publish(login.getPackageName(), 999, "1. 修复扫描问题");
        click(login, R.id.login_update_tv);
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("1. 修复扫描问题", ((TextView) update.findViewById(R.id.update_content_tv)).getText().toString());

        update.findViewById(R.id.update_btn).performClick();
        Intent install = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent is ACTION_VIEW with the APK MIME type.
        assertTrue(install.getType().contains("android.package-archive"));
    }

    private void publish(String packageName, int versionCode, String description) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "ixvoro/api/app/publish").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Only the description is URL-encoded, because it holds spaces and non-ASCII text; the
        // package name and version fields need no escaping here.
        String form = "packageName=" + packageName + "&versionCode=" + versionCode + "&versionName=9.9.9&description="
                + URLEncoder.encode(description, "UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the form and waits for the status; anything but 200 fails the
        // test.
        assertEquals(200, c.getResponseCode());
    }
}
