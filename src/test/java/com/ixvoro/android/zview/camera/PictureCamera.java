package com.ixvoro.android.zview.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The camera device for runs on the host: Robolectric's camera, which while previewing delivers NV21
 * preview frames (every 100 ms, at the preview size) made from the picture named by the system
 * property {@code camera.picture}. Like a phone's back camera its sensor is mounted at 90 degrees:
 * a frame is the portrait scene (the picture fitted into it) turned a quarter counter-clockwise.
 * It also offers a 1280x720 preview size. Use with {@code @Config(shadows = PictureCamera.class)}.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {

    public static final String PICTURE_PROPERTY = "camera.picture";

    private volatile Thread feeder;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        boolean offered = false;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            offered |= size.width == 1280 && size.height == 720;
        }
        if (!offered) {
            ShadowParameters shadow = Shadow.extract(parameters);
            shadow.addSupportedPreviewSize(1280, 720);
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        if (feeder != null) return;
        Thread t = new Thread(this::feed, "PictureCamera");
        t.setDaemon(true);
        feeder = t;
        t.start();
    }

    @Implementation
    @Override
    protected void release() {
        feeder = null;
        super.release();
    }

    private void feed() {
        try {
            while (feeder == Thread.currentThread() && isPreviewing() && !isReleased()) {
                String path = System.getProperty(PICTURE_PROPERTY);
                if (path != null && new File(path).isFile()) {
                    Camera.Size size = getParameters().getPreviewSize();
                    invokePreviewCallback(nv21(ImageIO.read(new File(path)), size.width, size.height));
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (feeder == Thread.currentThread()) feeder = null;
        }
    }

    /**
     * A w x h sensor frame as NV21 bytes (full Y plane, then interleaved V/U at half size): the
     * picture fitted (centred, aspect kept, white around) into the h x w portrait scene, turned a
     * quarter counter-clockwise.
     */
    static byte[] nv21(BufferedImage picture, int w, int h) {
        BufferedImage scene = new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scene.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, h, w);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        double scale = Math.min(1.0 * h / picture.getWidth(), 1.0 * w / picture.getHeight());
        int pw = (int) (picture.getWidth() * scale);
        int ph = (int) (picture.getHeight() * scale);
        g.drawImage(picture, (h - pw) / 2, (w - ph) / 2, pw, ph, null);
        g.dispose();
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // turned clockwise by the display rotation (90), sensor (x, y) shows scene (h - 1 - y, x)
                int c = scene.getRGB(h - 1 - y, x);
                int r = (c >> 16) & 0xff, gr = (c >> 8) & 0xff, b = c & 0xff;
                out[y * w + x] = (byte) clamp(((66 * r + 129 * gr + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = w * h + (y / 2) * w + x;
                    out[i] = (byte) clamp(((112 * r - 94 * gr - 18 * b + 128) >> 8) + 128);
                    out[i + 1] = (byte) clamp(((-38 * r - 74 * gr + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }
}
