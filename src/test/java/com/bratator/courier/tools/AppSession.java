package com.bratator.courier.tools;

import static com.ixvoro.android.verify.VerifySlideTest.bitmapOf;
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
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.icu.text.AlphabeticIndex;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.bratator.courier.ui.WebEngine;
import com.ixvoro.android.verify.VerifySlideTest;
import com.ixvoro.android.zview.camera.PictureCamera;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * See {@link RunApp}. Not a test: surefire's default patterns (*Test, Test*, *Tests, *TestCase) skip it.
 * The device's back camera is {@link PictureCamera}, showing the picture -Dcamera.picture names; its
 * microphone is {@link com.bratator.courier.util.Microphone}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PictureCamera.class, com.bratator.courier.util.Microphone.class, WebEngine.class},
        qualifiers = "w360dp-h640dp-xhdpi")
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
    /** What another app was started with while it is in front of the app (a payment app, the dialler), else null. */
    private Entry otherApp;
    /** The SurfaceViews whose surface the display has created. */
    private final java.util.Set<SurfaceView> surfaces = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    /** The speech engine that was reported ready, and how much of what it was given has been printed. */
    private static TextToSpeech speech;
    private static int spoken;

    @Test
    public void run() throws Exception {
        System.setOut(new PrintStream(new Tee(System.out), true));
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

    /**
     * The back camera, the mounted external storage, the apps (setting device.apps) and contacts
     * (device.contacts, name:number,...) on the device, and the manifest's content providers, which a device
     * creates at start.
     */
    private static void installDevice(Context app) throws PackageManager.NameNotFoundException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : System.getProperty("device.apps", "").split(",")) {
            if (name.isEmpty()) continue;
            PackageInfo other = new PackageInfo();
            other.packageName = name;
            other.applicationInfo = new ApplicationInfo();
            other.applicationInfo.packageName = name;
            // signed, as every installed app is; by a key of this device's own, not the app maker's
            other.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(name.getBytes(StandardCharsets.UTF_8))};
            shadowOf(app.getPackageManager()).installPackage(other);
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // the loudspeaker (every sound plays for a second) and the phone's contacts (an empty book)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        org.robolectric.Robolectric.setupContentProvider(com.bratator.courier.ui.DeviceContacts.class,
                android.provider.ContactsContract.AUTHORITY);
        AlphabeticIndex<?> index = new AlphabeticIndex<>(Locale.CHINA).addLabels(Locale.ENGLISH);
        for (String contact : System.getProperty("device.contacts", "").split(",")) {
            String[] nameNumber = contact.split(":", 2);
            if (nameNumber.length < 2) continue;
            String letter = index.getBucketLabels().get(index.getBucketIndex(nameNumber[0]));
            com.bratator.courier.ui.DeviceContacts.add(app, nameNumber[0], letter, nameNumber[1]);
        }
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
            if (otherApp != null) {
                backFromOtherApp();
                return settle();
            }
            back();
        } else if (step.equals("slide")) {
            slide();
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
            String[] d = kv[1].split(",");
            drag(find(kv[0]), Float.parseFloat(d[0]), d.length > 1 ? Float.parseFloat(d[1]) : 0);
        } else if (step.startsWith("scroll:")) {
            scroll(find(arg));
        } else if (step.startsWith("tap:")) {
            if (arg.matches("\\d+,\\d+")) touch(Integer.parseInt(arg.split(",")[0]), Integer.parseInt(arg.split(",")[1]));
            else tapText(arg);
        } else if (step.startsWith("pick:")) {
            String[] kv = arg.split("=", 2);
            pick(kv[0], Integer.parseInt(kv[1]));
        } else if (step.startsWith("type:")) {
            type(arg);
        } else if (step.equals("allow") || step.equals("deny")) {
            answerPermissions(step.equals("allow"));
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
        showSurfaces(current(), true);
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
        if (!stack.isEmpty()) hide();
        stack.push(new Entry(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode));
        idle();
        showSurfaces(current(), true);
        System.out.println("started " + cls.getName());
    }

    /** Follows activities the step started and closes the ones it finished; false when none is left. */
    private boolean settle() throws ClassNotFoundException {
        for (int guard = 0; guard < 20; guard++) {
            ShadowActivity top = shadowOf(current());
            ShadowActivity.IntentForResult forResult = top.peekNextStartedActivityForResult();
            Intent next = top.getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) continue; // the permission prompt
            if (next != null) {
                int code = -1;
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    top.getNextStartedActivityForResult();
                    code = forResult.requestCode;
                }
                if (next.getComponent() == null) {
                    android.content.pm.ResolveInfo own = current().getPackageManager().resolveActivity(next, 0);
                    if (own != null && own.activityInfo.packageName.equals(current().getPackageName())) {
                        next.setClassName(own.activityInfo.packageName, own.activityInfo.name);
                    }
                }
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(current().getPackageName())) {
                    toOtherApp(next, code);
                    return true;
                }
                start(next, code);
                dump();
                continue;
            }
            if (!current().isFinishing()) return true;
            Entry done = stack.pop();
            ShadowActivity finished = shadowOf(done.controller.get());
            showSurfaces(done.controller.get(), false);
            done.controller.pause().stop().destroy();
            if (stack.isEmpty()) {
                System.out.println("(app closed)");
                return false;
            }
            if (done.requestCode >= 0) {
                shadowOf(current()).receiveResult(done.intent, finished.getResultCode(), finished.getResultIntent());
            }
            resumeTop();
        }
        return true;
    }

    /** The activity on top of the stack comes in front again, and is dumped. */
    private void resumeTop() {
        stack.peek().controller.restart().resume();
        idle();
        showSurfaces(current(), true);
        System.out.println("back in " + current().getClass().getName());
        dump();
    }

    /** Another app (a payment app, the dialler, the installer, a share) comes in front of the app. */
    private void toOtherApp(Intent intent, int requestCode) {
        System.out.println("(to another app) " + describe(intent));
        Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (chosen != null) System.out.println("(to another app, chosen from) " + describe(chosen));
        hide();
        otherApp = new Entry(null, intent, requestCode);
    }

    /** An intent's action, data, type, target and extras. */
    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getDataString() != null) sb.append(' ').append(intent.getDataString());
        if (intent.getType() != null) sb.append(" type=").append(intent.getType());
        if (intent.getComponent() != null) sb.append(" to=").append(intent.getComponent().flattenToShortString());
        else if (intent.getPackage() != null) sb.append(" to=").append(intent.getPackage());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) sb.append(' ').append(key).append('=').append(intent.getExtras().get(key));
        }
        return sb.toString();
    }

    /** Back in the other app: the app comes in front again (a result asked of it is RESULT_CANCELED). */
    private void backFromOtherApp() {
        if (otherApp.requestCode >= 0) shadowOf(current()).receiveResult(otherApp.intent, Activity.RESULT_CANCELED, null);
        otherApp = null;
        resumeTop();
    }

    /** The current activity goes behind another one: its surfaces go, and it is paused and stopped. */
    private void hide() {
        showSurfaces(current(), false);
        stack.peek().controller.pause().stop();
    }

    /**
     * The display creates the surface of each SurfaceView shown on the activity (camera previews) and
     * destroys it when the view or the activity is no longer shown.
     */
    private void showSurfaces(Activity activity, boolean shown) {
        for (SurfaceView view : views(activity.getWindow().getDecorView(), SurfaceView.class)) {
            boolean on = shown && view.isShown() && view.getWidth() > 0;
            if (on == surfaces.contains(view)) continue;
            SurfaceHolder holder = view.getHolder();
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                if (on) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
            if (on) surfaces.add(view);
            else surfaces.remove(view);
        }
        idle();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** Drops the slide captcha's piece where the captcha's picture shows the gap, once both pictures are shown. */
    private void slide() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                ImageView image = (ImageView) find("verifyIv"), piece = (ImageView) find("ivCropImage");
                SeekBar bar = (SeekBar) find("verifySb");
                if (bitmapOf(image) != null && bitmapOf(piece) != null && bar.isEnabled() && image.getWidth() > 0) {
                    bar.setProgress(VerifySlideTest.gapPercent(bitmapOf(image), bitmapOf(piece)));
                    shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                    return;
                }
            } catch (IllegalArgumentException notYetShown) {
                // the captcha's dialog is still coming up
            }
            if (System.currentTimeMillis() > end) throw new IllegalStateException("no slide captcha with its pictures is shown");
            pass(50);
        }
    }

    /** Back goes to the dialog on top, else to the activity as the key press (onKeyDown, then onBackPressed). */
    private void back() {
        Dialog d = dialog();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        if (d != null) {
            d.dispatchKeyEvent(down);
            d.dispatchKeyEvent(up);
        } else {
            current().dispatchKeyEvent(down);
            current().dispatchKeyEvent(up);
        }
    }

    /** The code in the last line the stand-ins printed about that phone ("... code ... for PHONE (or +86PHONE) ...: CODE"). */
    private static String lastCode(String phone) {
        java.util.regex.Pattern issued = java.util.regex.Pattern.compile("\\w.* code .*for (?:\\+86)?" + java.util.regex.Pattern.quote(phone) + "\\b.*: (\\w+)");
        for (int i = printed.size() - 1; i >= 0; i--) {
            java.util.regex.Matcher m = issued.matcher(printed.get(i));
            if (m.matches()) return m.group(1);
        }
        throw new IllegalStateException("no code was printed for " + phone);
    }

    /** A finger put down in the middle of the view's left part and moved dx pixels to the right, dy down. */
    private static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 10f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            idle();
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawWindows();
        }
    }

    /** The screen that frames are drawn into: a canvas with no pixels would skip every view as off screen. */
    private static Bitmap screen;

    /** Draws a frame of each shown window, as a device's display does: scrollers (a pager settling on its page) and fades move on. */
    private static void drawWindows() {
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root == null || root.getVisibility() != View.VISIBLE || root.getWidth() == 0) continue;
            if (screen == null || screen.getWidth() < root.getWidth() || screen.getHeight() < root.getHeight()) {
                screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(screen));
        }
    }

    /** Scrolls that list (or scroll view) to its end, as a finger flicking through it would. */
    private static void scroll(View v) {
        if (v instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) v;
            a.setSelection(a.getCount() - 1);
        } else if (v instanceof RecyclerView) {
            RecyclerView r = (RecyclerView) v;
            r.scrollBy(0, r.computeVerticalScrollRange());
        } else if (v instanceof android.widget.ScrollView) {
            ((android.widget.ScrollView) v).fullScroll(View.FOCUS_DOWN);
        } else {
            throw new IllegalArgumentException(v.getClass().getSimpleName() + " is no list");
        }
    }

    /** A finger put down on that point of the top window (window coordinates, as the dump prints them) and lifted. */
    private void touch(int x, int y) {
        View root = windows().get(0);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Clicks the shown view that shows that text (or the clickable view or list row holding it), topmost window first. */
    private void tapText(String text) {
        for (View root : windows()) {
            for (TextView v : views(root, TextView.class)) {
                if (!v.isShown() || !text.equals(v.getText().toString())) continue;
                View target = v;
                while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
                    target = (View) target.getParent();
                }
                if (!target.isClickable() && target.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                } else if (!target.performClick()) {
                    System.out.println("(no click listener)");
                }
                return;
            }
        }
        throw new IllegalArgumentException("no view shows \"" + text + "\"");
    }

    /**
     * Selects item N of that Spinner, or turns that wheel (NumberPicker) to its item N; wheelK names the
     * top window's K-th wheel without an id (the picker stand-ins' wheels), counted from 1 as the dump prints them.
     */
    private void pick(String idName, int n) {
        View v;
        if (idName.matches("wheel\\d+")) {
            List<NumberPicker> wheels = views(windows().get(0), NumberPicker.class);
            int k = Integer.parseInt(idName.substring(5));
            if (k < 1 || k > wheels.size()) throw new IllegalArgumentException("the top window has " + wheels.size() + " wheels");
            v = wheels.get(k - 1);
        } else {
            v = find(idName);
        }
        if (v instanceof NumberPicker) {
            NumberPicker p = (NumberPicker) v;
            // as a turn of the wheel does: the value changes and the listener hears of it
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(p, "setValueInternal",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, p.getMinValue() + n),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
        } else {
            ((AdapterView<?>) v).setSelection(n);
        }
    }

    /** Types s over the text of the focused field of the top window, or of its only EditText (text:ID=S without an id). */
    private void type(String s) {
        View root = windows().get(0);
        View field = root.findFocus();
        if (!(field instanceof EditText)) {
            List<EditText> edits = views(root, EditText.class);
            edits.removeIf(v -> !v.isShown());
            if (edits.size() != 1) throw new IllegalStateException("no focused field, and " + edits.size() + " fields on top");
            field = edits.get(0);
        }
        EditText e = (EditText) field;
        e.requestFocus();
        e.setText(s);
        e.setSelection(e.getText().length());
    }

    /** The last permission request the app made, if not answered yet. */
    private ShadowActivity.PermissionsRequest answered;

    /** The current activity's runtime permission request that is waiting for an answer, or null. */
    private ShadowActivity.PermissionsRequest pendingPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        return request != answered ? request : null;
    }

    /** Answers the pending runtime permission request as the system's prompt would: allow or deny. */
    private void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = pendingPermissions();
        if (request == null) throw new IllegalStateException("no permission request is pending");
        answered = request;
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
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
            drawWindows();
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // the device's speech engine reports itself ready, and what it says shows in the output
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine == null) return;
        if (engine != speech) {
            speech = engine;
            spoken = 0;
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        List<String> said = shadowOf(engine).getSpokenTextList();
        while (spoken < said.size()) System.out.println("(spoken) " + said.get(spoken++));
    }

    private int id(String idName) {
        Activity a = current();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        if (id == 0) id = a.getResources().getIdentifier(idName, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id named " + idName);
        return id;
    }

    /** The dialog showing on top of the current activity, or null. */
    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && onCurrent(d.getContext()) ? d : null;
    }

    /** The PopupWindow showing on top of the current activity, or null. */
    private PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() && onCurrent(p.getContentView().getContext()) ? p : null;
    }

    /** Whether a window made with that context shows over the current activity (not one behind it). */
    private boolean onCurrent(Context context) {
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return !(context instanceof Activity) || context == current();
    }

    /**
     * The view with that id name in the popup on top, else the dialog on top, else the current activity;
     * ID@N: the one in row N of the list on screen (row N itself when ID names the list).
     */
    private View find(String idName) {
        if (idName.contains("@")) return inRow(idName.substring(0, idName.indexOf('@')), Integer.parseInt(idName.substring(idName.indexOf('@') + 1)));
        id(idName);
        for (View root : windows()) {
            View v = findIn(root, idName);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view with id " + idName + " on screen");
    }

    /**
     * The view under root with that id name, under the app's id (its libraries') or android's of that name;
     * of several (a pager's pages), the first one on screen.
     */
    private View findIn(View root, String idName) {
        int own = current().getResources().getIdentifier(idName, "id", current().getPackageName());
        int android = current().getResources().getIdentifier(idName, "id", "android");
        View first = null;
        for (View v : views(root, View.class)) {
            if (v.getId() == View.NO_ID || v.getId() == 0 || (v.getId() != own && v.getId() != android)) continue;
            if (v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) return v;
            if (first == null) first = v;
        }
        return first;
    }

    private View inRow(String idName, int position) {
        id(idName);
        for (View root : windows()) {
            for (View list : views(root, View.class)) {
                View row = null;
                if (list instanceof AdapterView) {
                    row = ((AdapterView<?>) list).getChildAt(position - ((AdapterView<?>) list).getFirstVisiblePosition());
                } else if (list instanceof RecyclerView) {
                    RecyclerView.ViewHolder h = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
                    row = h != null ? h.itemView : null;
                }
                if (row == null) continue;
                if (findIn(list, idName) == list) return row;
                View v = findIn(row, idName);
                if (v != null) return v;
            }
        }
        throw new IllegalArgumentException("no view with id " + idName + " in row " + position + " of a list on screen");
    }

    /** The roots of the popup on top, the dialog on top and the current activity's window, topmost first. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (popup() != null) roots.add(popup().getContentView().getRootView());
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    /** The views of that type under root, in the order the dump prints them. */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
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
    private void clickDialogButton(String which) {
        Dialog d = dialog();
        if (d == null) throw new IllegalStateException("no dialog is showing");
        int id = which.equals("positive") ? android.R.id.button1 : which.equals("negative") ? android.R.id.button2 : android.R.id.button3;
        View b = d.getWindow().getDecorView().findViewById(id);
        if (b == null) throw new IllegalArgumentException("the dialog has no " + which + " button");
        b.performClick();
    }

    private void dump() {
        Activity a = current();
        if (otherApp != null) System.out.println("== another app in front: " + describe(otherApp.intent) + " (back returns)");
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
        if (pendingPermissions() != null) System.out.println("(permission prompt) " + String.join(", ", pendingPermissions().requestedPermissions));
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
        if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
        if (v instanceof WebView) sb.append(" url=").append(((WebView) v).getUrl());
        if (v instanceof AdapterView) sb.append(" rows=").append(((AdapterView<?>) v).getCount());
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) sb.append(" rows=").append(((RecyclerView) v).getAdapter().getItemCount());
        if (v.getVisibility() != View.VISIBLE) sb.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        int[] at = new int[2];
        v.getLocationInWindow(at); // where tap:X,Y touches it
        sb.append(" [").append(at[0]).append(',').append(at[1]).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }

    private void png(String file) throws IOException {
        Dialog d = dialog();
        View root = d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
