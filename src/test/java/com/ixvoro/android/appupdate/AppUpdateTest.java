/*
 * Checks AppUpdate against a TestBackend server. A test publishes an app version with a form POST
 * to api/app/publish, then check points AppUpdate at api/app/update and waits for the listener's
 * check results. The listener records each callback as a string in calls, so tests can compare the
 * whole sequence, and awaitCall polls that list while idling the main looper. setUp clears
 * FileProvider's static root cache and creates BestProvider from its manifest entry before
 * starting the server. tearDown cancels AppUpdate, stops the server and clears the ixvoro.baseUrl
 * property, which every URL here is built from.
 */
package com.ixvoro.android.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.bratator.courier.testing.TestBackend;
import com.ixvoro.android.kit.core.BestKit;
import com.ixvoro.android.kit.view.BestProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** AppUpdate against the update information the backend stand-in serves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUpdateTest {

    private BackendServer server;
    /**
     * Callback names in call order. Download progress is not recorded, so only start, success and
     * failure appear.
     */
    private final List<String> calls = new ArrayList<>();
    private final AppUpdateListener listener = new AppUpdateListener() {
        @Override public void onCheckStart() { calls.add("checkStart"); }
        @Override public void onCheckSuccess(boolean success) { calls.add("checkSuccess:" + success); }
        @Override public void onCheckFail(String message, Throwable t) { calls.add("checkFail:" + message); }
        @Override public void onDownloadStart() { calls.add("downloadStart"); }
        @Override public void onDownloadProgress(long progress) { }
        @Override public void onDownloadSuccess() { calls.add("downloadSuccess"); }
        @Override public void onDownloadFail(String message, Throwable t) { calls.add("downloadFail:" + message); }
    };

    @Before
    public void setUp() throws Exception {
        // as on a device, the system creates the kit's provider (Robolectric does not create the
        // manifest's providers by itself)
        Application app = ApplicationProvider.getApplicationContext();
        // FileProvider keeps each authority's roots in a static cache: drop the last test's folders
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // Reflection reaches the private static sCache map. Without clearing it, roots cached in
        // an earlier test would be reused.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The provider is resolved by the authority packageName + .BestProvider, with
        // GET_META_DATA so the returned info carries the entry's meta-data.
        ProviderInfo info = app.getPackageManager().resolveContentProvider(
                app.getPackageName() + ".BestProvider", PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(BestProvider.class).create(info);
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        // cancel runs before the server stops, and the server is stopped only if setUp got as far
        // as starting it.
        AppUpdate.get().cancel();
        if (server != null) server.stop();
        System.clearProperty("ixvoro.baseUrl");
    }

    private long installedVersion() {
        Application app = ApplicationProvider.getApplicationContext();
        // The installed app's version code as BestKit reads it. Tests publish this value or this
        // value plus one.
        return BestKit.get().apk().getVersionCode(app);
    }

    private void publish(long versionCode, String description) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // versionName is v followed by the code. Only the description is URL-encoded, because the
        // other values are a package name and numbers.
        String form = "packageName=" + app.getPackageName() + "&versionCode=" + versionCode
                + "&versionName=v" + versionCode + "&description=" + URLEncoder.encode(description, "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("ixvoro.baseUrl") + "api/app/publish").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A reply other than 200 fails the test at once.
        assertEquals(200, c.getResponseCode());
    }

    private void awaitCall(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The wait ends as soon as any recorded call starts with prefix. After 10 seconds the
        // error lists every call recorded so far.
        while (calls.stream().noneMatch(c -> c.startsWith(prefix))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + prefix + " in " + calls);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void check() throws InterruptedException {
        AppUpdate.get()
                .setApiUrl(System.getProperty("ixvoro.baseUrl") + "api/app/update")
                .setAppUpdateListener(listener)
                .setSiteCode("0571")
                .checkUpdate();
        // "check" already matches checkStart, so the second wait is the one that waits for the
        // result. A checkFail alone would make it time out.
        awaitCall("check");
        awaitCall("checkSuccess");
    }

    @Test
    public void newerVersionIsReportedDownloadedAndHandedOver() throws Exception {
        publish(installedVersion() + 1, "修复扫描问题");

        check();

        // Exactly two callbacks for a version one above the installed one: the start, and success
        // with true.
        assertEquals("[checkStart, checkSuccess:true]", calls.toString());
        assertEquals("修复扫描问题", AppUpdate.get().getAppInfo().getDescription());
        // Nothing is downloaded until startDownload is called.
        assertFalse(AppUpdate.get().isAppDownloaded());
        AppUpdate.get().startDownload();
        awaitCall("download");
        awaitCall("downloadSuccess");
        assertTrue(AppUpdate.get().isAppDownloaded());
        assertFalse(AppUpdate.get().isDownloading());
        assertNotNull(AppUpdate.get().getApkUri());
        // getApkUri returns a URI with the content scheme.
        assertEquals("content", AppUpdate.get().getApkUri().getScheme());
    }

    @Test
    public void currentVersionIsReportedAsNoUpdate() throws Exception {
        publish(installedVersion(), "当前版本");

        check();

        // Publishing the installed version itself yields checkSuccess:false and no further
        // callbacks.
        assertEquals("[checkStart, checkSuccess:false]", calls.toString());
        assertFalse(AppUpdate.get().isUpdateChecking());
    }
}
