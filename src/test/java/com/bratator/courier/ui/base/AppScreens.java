package com.bratator.courier.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import backend.BackendServer;
import com.bratator.courier.bean.User;
import com.bratator.courier.bean.request.LoginRequest;
import com.bratator.courier.bean.request.RegisterRequest;
import com.bratator.courier.bean.request.SmsCaptchaRequest;
import com.bratator.courier.net.NetConst;
import com.bratator.courier.net.NetManager;
import com.bratator.courier.testing.TestBackend;
import com.bratator.courier.util.EncryptionKt;
import com.bratator.courier.util.JsonKt;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the Kotlin screens' tests share: the backend, an account on it, and waiting for the app. */
public final class AppScreens {
    private AppScreens() {
    }

    /** Starts the backend stand-in and points the app's client (built at start-up) at it. */
    public static BackendServer startBackend() throws Exception {
        BackendServer server = TestBackend.start();
        NetManager.instance.init(NetConst.INSTANCE.getBaseUrl());
        return server;
    }

    /** Registers mobile with password through the API; the SMS code is what the server "sends". */
    public static void register(String mobile, String password) {
        String md5 = EncryptionKt.encryptMD5(password);
        String code = smsCode(mobile, "register");
        assertEquals(1, NetManager.get().register(new RegisterRequest(mobile, code, md5, md5)).blockingFirst().getStatus());
    }

    /** Logs in through the API and keeps the user as LoginActivity does; returns the user. */
    public static User loginAs(String mobile, String password) {
        User user = NetManager.get().login(new LoginRequest(mobile, EncryptionKt.encryptMD5(password))).blockingFirst().getResult();
        user.setLogin(true);
        prefs().edit().putString("user", JsonKt.toJson(user)).commit();
        return user;
    }

    /** Asks the server for an SMS code and reads it from what the server printed. */
    public static String smsCode(String mobile, String type) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            NetManager.get().sendSmsCaptcha(new SmsCaptchaRequest(mobile, type)).blockingFirst();
        } finally {
            System.setOut(out);
        }
        Matcher m = Pattern.compile(mobile + " \\(" + type + "\\): (\\d{6})").matcher(printed.toString());
        assertTrue(printed.toString(), m.find());
        return m.group(1);
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitForToast(String text) {
        waitFor("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Starts, in front of from, the activity from started last (as the system would). */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing started from " + from);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, next).setup();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("view " + a.getResources().getResourceEntryName(id) + " is clickable", v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static android.content.SharedPreferences prefs() {
        android.content.Context c = ApplicationProvider.getApplicationContext();
        return c.getSharedPreferences(c.getPackageName() + "_preferences", android.content.Context.MODE_PRIVATE);
    }
}
