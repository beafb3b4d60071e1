/*
 * Runs a generated parcel label picture through a ZManager in tel mode under Robolectric and
 * checks what its decode listener reports. scan does the setup in a fixed order: it points the
 * PictureCamera shadow at the picture through a system property, grants the camera permission and
 * registers a back camera, then builds an activity holding a Camera1View. It then creates the
 * manager with two tel decoders, binds it to the view, waits for the camera to open, fakes the
 * preview surface and only then calls startDecode. awaitResult then pumps the main looper until a
 * result arrives or time runs out, and tearDown undoes the setup so the next test starts fresh.
 */
package com.ixvoro.android.zview.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.activity.ComponentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.ixvoro.android.zview.camera.Camera1View;
import com.ixvoro.android.zview.camera.PictureCamera;
import com.ixvoro.android.zview.decoder.telcut.TelCutDecoder;
import com.ixvoro.android.zview.decoder.telfinder.TelFinderDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** The parcel-label scan: camera frames of a label picture through ZManager in tel mode, as SmsScanActivity sets it up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PictureCamera.class, qualifiers = "w360dp-h640dp-xhdpi")
public class ZManagerTelTest {

    /**
     * Set by scan and read by tearDown; both stay null when a test fails before scan assigns them,
     * which is why tearDown checks each one.
     */
    private ActivityController<ComponentActivity> controller;
    private ZManager manager;

    @After
    public void tearDown() {
        // The manager is released before the activity that owns the camera view is paused, stopped
        // and destroyed.
        if (manager != null) manager.release();
        if (controller != null) controller.pause().stop().destroy();
        // System properties last for the whole JVM, so without this the picture path of one test
        // would still be set when the next test starts.
        System.clearProperty(PictureCamera.PICTURE_PROPERTY);
    }

    /** Starts a camera view showing the picture and a ZManager set up like SmsScanActivity's. */
    private ZManager scan(File picture) throws Exception {
        // Set before the camera is opened, so the picture path is already there when the view
        // opens the camera.
        System.setProperty(PictureCamera.PICTURE_PROPERTY, picture.getPath());
        Application app = ApplicationProvider.getApplicationContext();
        // Robolectric reports permissions as denied until they are granted, so this grant must
        // come before openCamera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera id 0 as back-facing with a sensor orientation of 90 degrees.
        // Robolectric's ShadowCamera lists only the cameras that have been added this way.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);

        controller = Robolectric.buildActivity(ComponentActivity.class).setup();
        ComponentActivity activity = controller.get();
        Camera1View cameraView = new Camera1View(activity);
        activity.setContentView(cameraView);
        // Runs the work the activity and the view posted to the main looper, so the view is
        // attached before the camera is opened.
        shadowOf(Looper.getMainLooper()).idle();

        manager = new ZManager();
        manager.setMode(ZManager.MODE_TEL);
        manager.addTelDecoder(TelFinderDecoder.createDefault(activity));
        manager.addTelDecoder(TelCutDecoder.create(activity));
        // The manager is bound to the view before the camera opens and before the surface
        // callbacks fire.
        manager.bindCameraView(cameraView);
        cameraView.openCamera(activity);
        // Polls up to 100 times at 20 ms, about 2 seconds in all, because the camera reports
        // opened some time after openCamera returns. If it never opens, the assert below fails the
        // test.
        for (int i = 0; i < 100 && !cameraView.isCameraOpened(); i++) Thread.sleep(20);
        assertTrue("camera opened", cameraView.isCameraOpened());
        // the preview surface comes up
        SurfaceView surface = (SurfaceView) cameraView.getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        // The fake surface holder never creates a surface by itself, so each callback registered
        // on it is told by hand that a 640 by 360 surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 360);
        }
        // Started last, once the camera is open and the surface is in place.
        manager.startDecode();
        return manager;
    }

    /**
     * Returns the first non-null result that the listener stores, or null if none arrives within
     * millis. Each pass idles the main looper, so work posted to it can run, then sleeps 50 ms.
     * For example, millis 3000 gives roughly 60 passes before the loop gives up.
     */
    private ZManager.Result awaitResult(ZManager manager, long millis) throws InterruptedException {
        AtomicReference<ZManager.Result> result = new AtomicReference<>();
        manager.setOnDecodeListener(result::set);
        long end = System.currentTimeMillis() + millis;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result.get();
    }

    @Test
    public void labelWithPhoneNumberGivesThatNumber() throws Exception {
        // A new number on every run, so a decoder cannot pass by returning a fixed value.
        String phone = LabelPictures.randomMobile();
        ZManager manager = scan(LabelPictures.write(LabelPictures.label(phone)));

        // 20 seconds allows for a slow decode; the test fails only if no result comes in that
        // time.
        ZManager.Result result = awaitResult(manager, 20000);

        assertNotNull("a tel result", result);
        assertTrue(result.getTelResult().isDecoded());
        assertEquals(phone, result.getTelResult().getContent());
        // one result per start: decoding pauses until the next startDecode
        assertFalse(manager.isDecoding());
    }

    @Test
    public void labelWithoutPhoneNumberGivesNone() throws Exception {
        // A label with no phone number printed on it; the same image is read again below through
        // decodeImage.
        BufferedImage label = LabelPictures.label(null);
        ZManager manager = scan(LabelPictures.write(label));

        // After 3 seconds with no result, decoding must still be running, because only a result
        // pauses it.
        assertEquals(null, awaitResult(manager, 3000));
        assertTrue(manager.isDecoding());

        // the same label read at once through decodeImage: nothing decoded either
        int[] argb = label.getRGB(0, 0, label.getWidth(), label.getHeight(), null, 0, label.getWidth());
        // getRGB fills argb row by row with a scan size equal to the width. Bitmap.createBitmap
        // with ARGB_8888 reads the same layout, so both hold the same pixels.
        Bitmap bitmap = Bitmap.createBitmap(argb, label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
        assertFalse(manager.decodeImage(bitmap).getTelResult().isDecoded());
    }
}
