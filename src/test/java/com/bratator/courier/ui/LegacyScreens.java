package com.bratator.courier.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bratator.courier.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/** What the legacy screens' tests share: waiting for the backend's answers, typing, logging in. */
final class LegacyScreens {
    /** The backend stand-in's demo account (setting legacy.users). */
    static final String PHONE = "13800138000";
    static final String PASSWORD = "123456";

    private LegacyScreens() {
    }

    /** Runs the main looper until the condition holds; Volley answers on it from its own threads. */
    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 45000; // a Volley request to a stale connection waits out its 20 s timeout
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next activity the given one started, checked against the expected class. */
    static Intent next(Activity activity, Class<? extends Activity> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) fail("nothing started, expected " + expected.getSimpleName());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits until the activity starts one of the expected class and returns its intent. */
    static Intent awaitStarted(final Activity activity, Class<? extends Activity> expected) {
        final Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (started[0] = shadowOf(activity).peekNextStartedActivity()) != null);
        return next(activity, expected);
    }

    /** Logs the demo account in through LoginActivity, as a user does. */
    static void login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone, PHONE);
        type(login, R.id.et_login_pwd, PASSWORD);
        login.findViewById(R.id.btn_login_dologin).performClick();
        awaitStarted(login, MainActivity.class);
    }

    /** Captures what the backend stand-in prints (it has no SMS gateway: codes go to stdout). */
    static final class Stdout implements AutoCloseable {
        private final PrintStream old = System.out;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        Stdout() {
            System.setOut(new PrintStream(buffer, true) {
                @Override
                public void write(byte[] b, int off, int len) {
                    super.write(b, off, len);
                    old.write(b, off, len);
                }
            });
        }

        /** The last SMS code the server sent to the phone, or null. */
        String smsCode(String phone) {
            Matcher m = Pattern.compile("SMS code \\(\\w+\\) for " + phone + ": (\\d+)")
                    .matcher(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            String code = null;
            while (m.find()) code = m.group(1);
            return code;
        }

        @Override
        public void close() {
            System.setOut(old);
        }
    }
}
