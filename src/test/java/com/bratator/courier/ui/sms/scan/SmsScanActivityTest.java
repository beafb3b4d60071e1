/*
 * Tests the scan screen in batch mode from the Send screen and in single mode from the phone edit
 * dialog under Robolectric. Each label is a PNG drawn here with AWT whose path goes into
 * PictureCamera.PICTURE_PROPERTY, which the PictureCamera shadow reads, and the test runs the main
 * looper until the screen reacts. setUp starts a backend, logs in, sets the guide preference,
 * grants camera permission, registers a back camera with a sensor turned 90 degrees, and completes
 * text-to-speech initialisation so spoken numbers can be read back. Each scan screen is built from
 * the intent Send started with its preview surface brought up by hand; once its result is returned
 * it is paused, stopped and destroyed, and the picture property is cleared.
 */
package com.bratator.courier.ui.sms.scan;

import static com.bratator.courier.ui.base.AppScreens.*;
import static com.bratator.courier.ui.sms.SmsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.speech.tts.TextToSpeech;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.ui.main.MainActivity;
import com.bratator.courier.ui.sms.send.SmsSendActivity;
import com.ixvoro.android.zview.camera.PictureCamera;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Scan input from Send and from the edit dialog: parcel-label pictures drawn here are what the
 * camera (the PictureCamera stand-in) shows, and its frames go through the scan screen's camera view
 * to the app's ZManager and decoders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class, qualifiers = "w360dp-h640dp-xhdpi")
public class SmsScanActivityTest {
    /**
     * Three valid mobile numbers: A and B go through the batch scan, C through the single and the
     * quiet scan.
     */
    private static final String A = "13912345678";
    private static final String B = "15823456789";
    private static final String C = "18734567890";

    private BackendServer server;
    private TextToSpeech tts;

    @Before
    public void setUp() throws Exception {
        server = startBackend();
        register("13800000071", "qa7x9k2m");
        loginAs("13800000071", "qa7x9k2m");
        // commit writes synchronously, so the preference is in place before MainActivity starts.
        prefs().edit().putBoolean("guide", true).commit();
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // the phone's back camera, its sensor turned 90 degrees (see PictureCamera)
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registered under camera id 0, the only camera the scan screen can find.
        ShadowCamera.addCameraInfo(0, back);
        // The most recently created TextToSpeech is told it initialised successfully, so its later
        // speak calls are recorded and getLastSpokenText can check them.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @After
    public void tearDown() {
        // Cleared here as well as in close, so a test that fails mid-scan does not leave a picture
        // set.
        System.clearProperty(PictureCamera.PICTURE_PROPERTY);
        server.stop();
    }

    /**
     * A parcel label with "Tel: 139-1234-5678" on it, held under the scan window: the picture is the
     * portrait scene the camera shows, the label near its top, where the screen analyses.
     */
    private static File label(String phone) throws Exception {
        // A white 720 × 1280 portrait picture; after the translation the label's frame spans x 50
        // to 669 and y 110 to 449, the top of the scene, and the Tel line's baseline lies at y
        // 290.
        BufferedImage image = new BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 720, 1280);
        g.translate(40, 100);
        g.setColor(Color.BLACK);
        g.drawRect(10, 10, 619, 339);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        g.drawString("EXPRESS  PARCEL", 40, 60);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        g.drawString("Name: Li Si", 40, 130);
        // The phone is split 3, 4 and 4 digits, so "13912345678" is written "139-1234-5678".
        g.drawString("Tel: " + phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7), 40, 190);
        g.drawString("Addr: Room 1203, No. 88 Park Road", 40, 250);
        g.dispose();
        // Each call writes a new temporary file, removed when the JVM exits.
        File file = File.createTempFile("label", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Starts the scan screen send started, with its camera preview surface up (as the display
     * would bring it up).
     */
    private static ActivityController<SmsScanActivity> openScan(Activity send) {
        Intent next = shadowOf(send).getNextStartedActivity();
        assertEquals(SmsScanActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent Send started, so its extras, such as scan_mode, reach the screen.
        ActivityController<SmsScanActivity> c = Robolectric.buildActivity(SmsScanActivity.class, next).setup();
        SurfaceView surface = surface(c.get().findViewById(R.id.camera_view));
        // The fake surface does not report itself, so each callback is told the surface was
        // created and then changed to 640 × 360 (format 0), the steps that start a camera preview.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), 0, 640, 360);
        }
        return c;
    }

    /**
     * Depth-first search through view groups; returns the first SurfaceView found, or null when
     * there is none.
     */
    private static SurfaceView surface(View view) {
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = surface(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Holds the label in front of the camera until done holds. */
    private static void scan(Activity scan, String phone, String what, BooleanSupplier done) throws Exception {
        // The label is shown only once the property is set; every loop step advances the main
        // looper clock by 100 ms and sleeps 30 ms to give other threads time, with a 20 s limit.
        System.setProperty(PictureCamera.PICTURE_PROPERTY, label(phone).getPath());
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
    }

    /** The finished scan screen goes away, and its camera with it; the label is taken away too. */
    private static void close(ActivityController<SmsScanActivity> scan) {
        // Going through pause, stop and destroy runs the screen's teardown in order.
        scan.pause().stop().destroy();
        System.clearProperty(PictureCamera.PICTURE_PROPERTY);
    }

    private static SmsSendActivity sendWithNumberedTemplate() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.home_send_sms_rl);
        SmsSendActivity send = (SmsSendActivity) follow(main);
        // The toast shows once Send opens without a template, and is awaited before a template is
        // chosen.
        waitForToast("暂未选择短信模板");
        click(send, R.id.smsChooseTemplateTv);
        Activity manage = follow(send);
        RecyclerView templates = manage.findViewById(R.id.template_manage_recycler_view);
        waitFor("the templates", () -> templates.getAdapter().getItemCount() > 0);
        // Row 0 of the manage screen picks the first template; returnResult delivers it to Send.
        clickInRow(templates, 0, R.id.item_temp_manage_view);
        returnResult(send, manage);
        return send;
    }

    @Test
    public void batchScanFromSendAndSingleScanFromTheEditDialog() throws Exception {
        AtomicInteger players = new AtomicInteger();
        // Counts MediaPlayer creations, so a count above zero after the first scan shows the beep
        // played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
        SmsSendActivity send = sendWithNumberedTemplate();
        click(send, R.id.sms_edit_input_phone_iv);
        ActivityController<SmsScanActivity> batch = openScan(send);
        SmsScanActivity scan = batch.get();
        assertEquals("编号：无", text(scan, R.id.scan_code_tv));

        scan(scan, A, "the first label", () -> "已扫描数量：1".equals(text(scan, R.id.scan_count_tv)));
        assertEquals(A, shadowOf(tts).getLastSpokenText());
        assertTrue("the beep", players.get() > 0);
        scan(scan, B, "the second label", () -> "已扫描数量：2".equals(text(scan, R.id.scan_count_tv)));
        assertEquals(B, shadowOf(tts).getLastSpokenText());
        RecyclerView rows = scan.findViewById(R.id.scan_recycler_view);
        // Row 0 of the scanned list holds number 1.
        assertEquals("1", ((TextView) row(rows, 0).findViewById(R.id.sms_send_number_tv)).getText().toString());
        assertEquals("编号：2", text(scan, R.id.scan_code_tv));

        // the first label again: asked, and ignored
        scan(scan, A, "the repeat prompt", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("当前手机号码录入重复，是否继续？",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        alertButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("已扫描数量：2", text(scan, R.id.scan_count_tv));

        click(scan, R.id.bar_right_text_tv);
        // The right bar text finishes the scan screen with its result, which returnResult requires
        // before handing the two numbers to Send.
        returnResult(send, scan);
        close(batch);
        RecyclerView list = send.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("2", text(send, R.id.sms_code_04_et));

        // single mode from the edit dialog: the first valid number goes into the dialog
        clickInRow(list, 0, R.id.sms_send_edit_iv);
        // The scan option of the edit dialog starts the scan screen in single mode, which finishes
        // by itself after one valid number, hence isFinishing as the condition.
        clickInDialog(R.id.sms_edit_input_scan_ll);
        ActivityController<SmsScanActivity> singleScan = openScan(send);
        SmsScanActivity single = singleScan.get();
        assertEquals("scan_mode_single", single.getIntent().getStringExtra("scan_mode"));
        scan(single, C, "the single scan", single::isFinishing);
        returnResult(send, single);
        close(singleScan);
        // The latest dialog is the edit dialog again, now holding the scanned C.
        assertEquals(C, ((TextView) dialog().findViewById(R.id.sms_edit_input_phone_et)).getText().toString());

        // with the scan-voice setting off, a scanned number is not spoken
        prefs().edit().putString("config", "{\"buttonVoice\":true,\"scanVoice\":false}").commit();
        click(send, R.id.sms_edit_input_phone_iv);
        ActivityController<SmsScanActivity> quietScan = openScan(send);
        SmsScanActivity quiet = quietScan.get();
        scan(quiet, C, "the quiet scan", () -> "已扫描数量：1".equals(text(quiet, R.id.scan_count_tv)));
        // B is still the last spoken text, so C was spoken neither in this quiet scan nor in the
        // single scan before it.
        assertEquals(B, shadowOf(tts).getLastSpokenText());
        close(quietScan);
    }
}
