/*
 * Tests of login and the start screen against the backend, using the real application. setUp
 * starts the backend first because registering MOBILE with PASSWORD goes through the API. The
 * tests cover where the splash screen leads before and after a login, the agreement dialog on the
 * first attempt, the failure count kept in preferences under login_fail_count (three failures lock
 * login and a success resets the count), and quitting when the agreement is declined.
 */
package com.bratator.courier.ui.login;

import static com.bratator.courier.ui.base.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import java.time.Duration;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.ui.main.MainActivity;
import com.bratator.courier.ui.splash.SplashActivity;
import com.bratator.courier.util.UserKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the login job against the backend stand-in, with the real application. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The account setUp registers; the other test classes use different numbers.
     */
    private static final String MOBILE = "13800000001";
    private static final String PASSWORD = "qa7x9k2m";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = startBackend();
        register(MOBILE, PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startOpensLoginThenSuccessOpensMainAndALaterStartSkipsLogin() {
        // Before any login, the splash screen goes to LoginActivity; the match is on the
        // class-name suffix only.
        assertTrue(shadowOf(splashEnd()).getNextStartedActivity().getComponent().getClassName()
                .endsWith(".ui.login.LoginActivity"));

        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_phone_et, MOBILE);
        type(login, R.id.login_password_et, PASSWORD);
        click(login, R.id.login_in_btn);
        // the first login asks for the user agreement
        Dialog agree = ShadowDialog.getLatestDialog();
        assertTrue(agree.isShowing());
        agree.findViewById(R.id.user_agree_btn).performClick();
        // The login answer comes from the backend, so the test polls for the started activity
        // rather than checking at once.
        waitFor("Main", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UserKt.isLogin());

        // With the user now stored as logged in, a new splash run goes straight to Main.
        assertEquals(MainActivity.class.getName(), shadowOf(splashEnd()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessageAndThreeFailuresLockLogin() {
        // Two wrong passwords have been counted; the third tap brings the lock message.
        LoginActivity login = failTwice();
        click(login, R.id.login_in_btn);
        waitForToast("账号输入错误多次，请5分钟后再试！");

        // locked: even the right password sends nothing
        ShadowToast.reset();
        type(login, R.id.login_password_et, PASSWORD);
        click(login, R.id.login_in_btn);
        assertEquals("账号输入错误多次，请5分钟后再试！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void aSuccessfulLoginClearsEarlierFailures() {
        LoginActivity login = failTwice();
        type(login, R.id.login_password_et, PASSWORD);
        click(login, R.id.login_in_btn);
        waitFor("Main", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The default of -1 tells a missing key apart from a count reset to 0.
        assertEquals(0, prefs().getInt("login_fail_count", -1));
    }

    /** Opens login, agrees to the terms and fails twice with a wrong password (the server's message first). */
    private static LoginActivity failTwice() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_phone_et, MOBILE);
        type(login, R.id.login_password_et, "wrong1x9z");
        click(login, R.id.login_in_btn);
        // The agreement dialog comes only with the first tap; the second tap below has none.
        ShadowDialog.getLatestDialog().findViewById(R.id.user_agree_btn).performClick();
        waitForToast("密码错误");
        click(login, R.id.login_in_btn);
        // The second failure shows the same text as the first, so waiting on the toast would pass
        // at once; the stored count tells the two apart.
        waitFor("second failure", () -> prefs().getInt("login_fail_count", 0) == 2);
        return login;
    }

    @Test
    public void decliningTheAgreementQuits() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_phone_et, MOBILE);
        type(login, R.id.login_password_et, PASSWORD);
        click(login, R.id.login_in_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.user_disagree_btn).performClick();
        // Declining finishes login and starts nothing.
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /** Starts the splash screen and lets its fade run to the end; returns the splash activity. */
    private static Activity splashEnd() {
        SplashActivity splash = start(SplashActivity.class);
        // Advancing the main looper by 1500 ms lets the splash screen's delayed work run to the
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        return splash;
    }
}
