package com.bratator.courier.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.bratator.courier.testing.TestBackend;
import com.ixvoro.android.zview.camera.PictureCamera;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * See {@link RunApp}. Not a test: surefire's default patterns (*Test, Test*, *Tests, *TestCase) skip it.
 * The device's back camera is {@link PictureCamera}, showing the picture -Dcamera.picture names; its
 * microphone is {@link com.bratator.courier.util.Microphone}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PictureCamera.class, com.bratator.courier.util.Microphone.class})
public class AppSession {
    /** An activity on the stack, and the request code it was started with (-1: not for a result). */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private BackendServer backend;

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    @Test
    public void run() throws Exception {
        System.setOut(new PrintStream(new Tee(System.out), true));
        backend = TestBackend.pointAt(BackendServer.start(Integer.getInteger("backend.port", 0)));
        Context app = RuntimeEnvironment.getApplication();
        installDevice(app);
        String[] steps = System.getProperty("app.steps", "").split("\n");
        int first = 0;
        Intent launch;
        if (steps.length > 0 && steps[0].trim().startsWith("start:")) {
            launch = intentFor(steps[0].trim().substring(6));
            first = 1;
        } else {
            launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        start(launch, -1);
        dump();
        for (int i = first; i < steps.length; i++) {
            String step = steps[i].trim();
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            if (!step(step)) return;
        }
    }

    /** The back camera, and the manifest's content providers, which a device creates at start. */
    private static void installDevice(Context app) throws PackageManager.NameNotFoundException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // the loudspeaker (every sound plays for a second) and the phone's contacts (an empty book)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        org.robolectric.Robolectric.setupContentProvider(com.bratator.courier.ui.DeviceContacts.class,
                android.provider.ContactsContract.AUTHORITY);
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (pkg.providers == null) return;
        for (ProviderInfo provider : pkg.providers) {
            // Robolectric creates a manifest's provider when it is first asked for
            ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]);
            if (client != null) client.close();
        }
    }

    /** Runs one step; false when the app has closed. */
    private boolean step(String step) throws Exception {
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.equals("dump")) {
            dump();
            return true;
        } else if (step.equals("back")) {
            back();
        } else if (step.startsWith("start:")) {
            start(intentFor(arg), -1);
            dump();
        } else if (step.startsWith("click:")) {
            if (!find(arg).performClick()) System.out.println("(no click listener)");
        } else if (step.startsWith("longclick:")) {
            if (!find(arg).performLongClick()) System.out.println("(no long-click listener)");
        } else if (step.startsWith("text:")) {
            String[] kv = arg.split("=", 2);
            ((TextView) find(kv[0])).setText(kv.length > 1 ? kv[1] : "");
        } else if (step.startsWith("code:")) {
            String[] kv = arg.split("=", 2);
            ((TextView) find(kv[0])).setText(lastCode(kv[1]));
        } else if (step.startsWith("drag:")) {
            String[] kv = arg.split("=", 2);
            drag(find(kv[0]), Float.parseFloat(kv[1]));
        } else if (step.startsWith("row:")) {
            String[] kv = arg.split("=", 2);
            clickRow(find(kv[0]), Integer.parseInt(kv[1]));
        } else if (step.startsWith("menu:")) {
            shadowOf(current()).clickMenuItem(id(arg));
        } else if (step.startsWith("dialog:")) {
            clickDialogButton(arg);
        } else if (step.startsWith("grant:")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(arg.split(","));
        } else if (step.startsWith("wait:")) {
            pass(Long.parseLong(arg));
        } else if (step.startsWith("png:")) {
            png(arg);
            return true;
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        idle();
        return settle();
    }

    /** CLASS or CLASS?key=value&key=value (string extras; i:N, l:N and b:true give int, long and boolean ones) */
    private static Intent intentFor(String spec) {
        String[] parts = spec.split("\\?", 2);
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), parts[0]);
        if (parts.length > 1) {
            for (String kv : parts[1].split("&")) {
                String[] p = kv.split("=", 2);
                String v = p.length > 1 ? p[1] : "";
                if (v.startsWith("i:")) intent.putExtra(p[0], Integer.parseInt(v.substring(2)));
                else if (v.startsWith("l:")) intent.putExtra(p[0], Long.parseLong(v.substring(2)));
                else if (v.startsWith("b:")) intent.putExtra(p[0], Boolean.parseBoolean(v.substring(2)));
                else intent.putExtra(p[0], v);
            }
        }
        return intent;
    }

    private Activity current() {
        return stack.peek().controller.get();
    }

    private void start(Intent intent, int requestCode) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().controller.pause().stop();
        stack.push(new Entry(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode));
        idle();
        System.out.println("started " + cls.getName());
    }

    /** Follows activities the step started and closes the ones it finished; false when none is left. */
    private boolean settle() throws ClassNotFoundException {
        for (int guard = 0; guard < 20; guard++) {
            ShadowActivity top = shadowOf(current());
            ShadowActivity.IntentForResult forResult = top.peekNextStartedActivityForResult();
            Intent next = top.getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                int code = -1;
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    top.getNextStartedActivityForResult();
                    code = forResult.requestCode;
                }
                start(next, code);
                dump();
                continue;
            }
            if (!current().isFinishing()) return true;
            Entry done = stack.pop();
            ShadowActivity finished = shadowOf(done.controller.get());
            done.controller.pause().stop().destroy();
            if (stack.isEmpty()) {
                System.out.println("(app closed)");
                return false;
            }
            if (done.requestCode >= 0) {
                shadowOf(current()).receiveResult(done.intent, finished.getResultCode(), finished.getResultIntent());
            }
            stack.peek().controller.restart().resume();
            idle();
            System.out.println("back in " + current().getClass().getName());
            dump();
        }
        return true;
    }

    /** Back goes to the dialog on top, else to the activity as the key press (onKeyDown, then onBackPressed). */
    private void back() {
        Dialog d = ShadowDialog.getLatestDialog();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        if (d != null && d.isShowing()) {
            d.dispatchKeyEvent(down);
            d.dispatchKeyEvent(up);
        } else {
            current().dispatchKeyEvent(down);
            current().dispatchKeyEvent(up);
        }
    }

    /** The code in the last line the stand-ins printed about that phone ("... PHONE ...: CODE"). */
    private static String lastCode(String phone) {
        for (int i = printed.size() - 1; i >= 0; i--) {
            String line = printed.get(i);
            if (line.contains(phone) && line.contains("code")) return line.substring(line.lastIndexOf(": ") + 2).trim();
        }
        throw new IllegalStateException("no code was printed for " + phone);
    }

    /** A finger put down in the middle of the view's left part and moved dx pixels to the right. */
    private static void drag(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 10f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
            idle();
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Lines printed during the run, for code: steps. */
    private static final List<String> printed = new CopyOnWriteArrayList<>();

    private static final class Tee extends OutputStream {
        private final PrintStream out;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        Tee(PrintStream out) {
            this.out = out;
        }

        @Override
        public synchronized void write(int b) {
            out.write(b);
            if (b == '\n') {
                printed.add(new String(line.toByteArray(), StandardCharsets.UTF_8));
                line.reset();
            } else {
                line.write(b);
            }
        }
    }

    /** Lets time pass: the main looper's clock moves on, and real time passes for network replies. */
    private static void pass(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int id(String idName) {
        Activity a = current();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        if (id == 0) id = a.getResources().getIdentifier(idName, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id named " + idName);
        return id;
    }

    /** The dialog showing on top, or null. */
    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The PopupWindow showing on top, or null. */
    private static PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /** The view with that id name in the popup on top, else the dialog on top, else the current activity. */
    private View find(String idName) {
        int id = id(idName);
        View v = popup() != null ? popup().getContentView().findViewById(id) : null;
        if (v == null && dialog() != null) v = dialog().getWindow().getDecorView().findViewById(id);
        if (v == null) v = current().getWindow().getDecorView().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view with id " + idName + " on screen");
        return v;
    }

    private static void clickRow(View list, int position) {
        if (list instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) list;
            a.performItemClick(a.getChildAt(position - a.getFirstVisiblePosition()), position, a.getItemIdAtPosition(position));
        } else if (list instanceof RecyclerView) {
            RecyclerView r = (RecyclerView) list;
            RecyclerView.ViewHolder h = r.findViewHolderForAdapterPosition(position);
            if (h == null) throw new IllegalArgumentException("row " + position + " is not shown");
            h.itemView.performClick();
        } else {
            ((ViewGroup) list).getChildAt(position).performClick();
        }
    }

    /** dialog:positive, dialog:negative or dialog:neutral on the dialog on top. */
    private static void clickDialogButton(String which) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new IllegalStateException("no dialog is showing");
        int id = which.equals("positive") ? android.R.id.button1 : which.equals("negative") ? android.R.id.button2 : android.R.id.button3;
        View b = d.getWindow().getDecorView().findViewById(id);
        if (b == null) throw new IllegalArgumentException("the dialog has no " + which + " button");
        b.performClick();
    }

    private void dump() {
        Activity a = current();
        System.out.println("== " + a.getClass().getName() + " \"" + a.getTitle() + "\"");
        print(a.getWindow().getDecorView(), "");
        Dialog d = dialog();
        if (d != null) {
            System.out.println("== dialog " + d.getClass().getName());
            print(d.getWindow().getDecorView(), "");
        }
        if (popup() != null) {
            System.out.println("== popup");
            print(popup().getContentView(), "");
        }
        CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("(toast) " + toast);
    }

    private static void print(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                sb.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v.getVisibility() != View.VISIBLE) sb.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }

    private void png(String file) throws IOException {
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
