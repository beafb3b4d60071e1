package com.bratator.courier.ui;

import static com.bratator.courier.ui.LegacyScreens.next;
import static com.bratator.courier.ui.LegacyScreens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import backend.BackendServer;
import com.bratator.courier.R;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** What the courier jobs' tests share: choosing the template, rows, context menus, dialogs. */
final class CourierScreens {
    private CourierScreens() {
    }

    /** The loudspeaker: every sound the app plays is there and lasts a second. */
    static void speaker() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Opens the legacy main screen (its home tab loads the balance the send screens check), taps
     * one of the home tiles and starts the screen it leads to.
     */
    static <T extends Activity> T fromHome(int tile, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("home data", () -> LegacyScreens.text(main.getWindow().getDecorView(), R.id.tv_ad).length() > 0);
        main.findViewById(tile).performClick();
        T started = Robolectric.buildActivity(screen, next(main, screen)).setup().get();
        // what the main screen starts besides (its permission request) is no part of the job
        shadowOf(android.os.Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drained
        }
        return started;
    }

    /** Opens the template list from the send screen and chooses the row'th template (1-based). */
    static void chooseTemplate(SendMsgActivity send, int row) {
        send.findViewById(R.id.ll_sendmsg_tmpl).performClick();
        Intent toList = next(send, TmplActivity.class);
        TmplActivity list = Robolectric.buildActivity(TmplActivity.class, toList).setup().get();
        ListView rows = list.findViewById(R.id.lv_tmpllist);
        waitFor("templates", () -> rows.getAdapter().getCount() > row);
        click(rows, row);
        shadowOf(send).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Clicks a row of a list as a finger does (position counts header views). */
    static void click(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** Picks a context-menu item for a row of the list (position counts header views). */
    static void contextMenu(Activity activity, ListView list, int position, int itemId) {
        View row = list.getAdapter().getView(position, null, list);
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** Clicks the positive button of the latest AlertDialog (not a progress dialog). */
    static AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dialog;
    }

    static void awaitToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Calls one of the backend stand-in's simulation paths (/legacy/sim/...), as the outside world. */
    static void simulate(BackendServer server, String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "legacy/sim/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!answer.contains("\"errcode\":0")) throw new AssertionError(path + ": " + answer);
    }
    /** A parcel label with the receiver's number, drawn as a camera would see it. */
    static File label(String phone) throws Exception {
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        g.drawString("Name: Zhang San", 40, 130);
        g.drawString("Tel: " + phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7), 40, 190);
        g.drawString("Addr: Room 1203, No. 88 Park Road", 40, 250);
        g.dispose();
        File file = File.createTempFile("label", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = findSurface(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The phone's back camera, its sensor turned 90 degrees (see PictureCamera). */
    static void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The display brings up the camera view's preview surface. */
    static void showPreview(View cameraView) {
        SurfaceView surface = findSurface(cameraView);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), 0, 640, 360);
        }
    }

}
