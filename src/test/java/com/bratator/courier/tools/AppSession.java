package com.bratator.courier.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** See {@link RunApp}. Not a test: surefire's default patterns (*Test, Test*, *Tests, *TestCase) skip it. */
@RunWith(RobolectricTestRunner.class)
public class AppSession {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        start(launch);
        dump();
        String steps = System.getProperty("app.steps", "");
        for (String step : steps.split("\n")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            if (step.equals("dump")) {
                dump();
            } else if (step.equals("back")) {
                stack.pop().pause().stop().destroy();
                System.out.println(stack.isEmpty() ? "(app closed)" : "back in " + current().getClass().getName());
                if (stack.isEmpty()) return;
            } else if (step.startsWith("click:")) {
                View v = find(step.substring(6));
                if (!v.performClick()) System.out.println("(no click listener)");
                idle();
                followStartedActivity();
            } else if (step.startsWith("text:")) {
                String[] kv = step.substring(5).split("=", 2);
                ((TextView) find(kv[0])).setText(kv.length > 1 ? kv[1] : "");
                idle();
            } else if (step.startsWith("png:")) {
                png(step.substring(4));
            } else {
                throw new IllegalArgumentException("unknown step " + step);
            }
        }
    }

    private Activity current() {
        return stack.peek().get();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().pause();
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        idle();
        System.out.println("started " + cls.getName());
    }

    private void followStartedActivity() throws ClassNotFoundException {
        Intent next = shadowOf(current()).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            start(next);
            dump();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(String idName) {
        Activity a = current();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        View v = id == 0 ? null : a.getWindow().getDecorView().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view with id " + idName + " in " + a.getClass().getName());
        return v;
    }

    private void dump() {
        Activity a = current();
        System.out.println("== " + a.getClass().getName() + " \"" + a.getTitle() + "\"");
        print(a.getWindow().getDecorView(), "");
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
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
