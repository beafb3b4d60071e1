/*
 * Drives the legacy onboarding screens under Robolectric against a backend that is started before
 * each test and stopped after it. Each test builds one activity at a time, acts on its views, and
 * then follows the intent that the screen recorded. LegacyScreens.next only reads an intent that
 * was already started. awaitStarted instead pumps the main looper until an asynchronous answer
 * starts the next screen. Registration and password reset read the SMS code from standard output,
 * which is captured while the code is requested. Login state is checked through UserAccountUtil on
 * the account stored by the screens.
 */
package com.bratator.courier.ui;

import static com.bratator.courier.ui.LegacyScreens.PASSWORD;
import static com.bratator.courier.ui.LegacyScreens.PHONE;
import static com.bratator.courier.ui.LegacyScreens.awaitStarted;
import static com.bratator.courier.ui.LegacyScreens.next;
import static com.bratator.courier.ui.LegacyScreens.text;
import static com.bratator.courier.ui.LegacyScreens.type;
import static com.bratator.courier.ui.LegacyScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.testing.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

/** Legacy onboarding: splash, first-run pages, login, registration, password reset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class LegacyOnboardingTest {
    /**
     * Held so that tearDown can stop the backend that setUp started for the same test.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, so every screen in the test has a backend to send
        // its requests to.
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test fails, so a failing test does not leave its backend
        // running.
        server.stop();
    }

    @Test
    public void firstRunShowsTheNewFeaturePagesThenLogin() {
        // next only reads what has already been started, so this requires the splash to have
        // chosen its next screen by the end of setup().
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The returned intent is replayed to build the next screen, keeping whatever extras the
        // splash put on it.
        Intent intent = next(splash, NewFeatureActivity.class);

        NewFeatureActivity pages = Robolectric.buildActivity(NewFeatureActivity.class, intent).setup().get();
        ViewPager pager = pages.findViewById(R.id.vp_newfeature);
        // Finds the start button only among views that are shown, so the pager is first moved to
        // its last page, at index count − 1 (index 2 with three pages).
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // Pumps the main looper until the pager has laid out the last page and a visible button
        // exists.
        waitFor("start button", () -> findButton(pager) != null);
        findButton(pager).performClick();
        next(pages, LoginActivity.class);

        // later starts skip the pages; nobody is logged in
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs in the same test, so whatever the first pass stored is still there when this second
        // splash decides where to go.
        next(splash, LoginActivity.class);
    }

    @Test
    public void wrongPasswordIsRefusedTheRightOneOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone, PHONE);
        type(login, R.id.et_login_pwd, "wrong1");
        login.findViewById(R.id.btn_login_dologin).performClick();
        // The refusal is a PopupWindow rather than a toast or dialog, so it is polled through
        // popup() until it is both present and showing.
        waitFor("refusal", () -> popup() != null && popup().isShowing());
        assertEquals("手机号或密码错误", text(popup().getContentView(), R.id.pop_title));
        // A refused login must neither open another screen nor store an account.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new UserAccountUtil(login).hasLogin());

        // Dismisses the refusal through its own confirm button before the retry, so that the next
        // popup check is not about this one.
        popup().getContentView().findViewById(R.id.pop_sure).performClick();
        type(login, R.id.et_login_pwd, PASSWORD);
        login.findViewById(R.id.btn_login_dologin).performClick();
        // The login answer arrives asynchronously, so this waits instead of reading the intent at
        // once.
        awaitStarted(login, MainActivity.class);
        assertTrue(new UserAccountUtil(login).hasLogin());
        // Checks that a login stores a non-empty token, as well as setting the logged-in flag.
        assertFalse(new UserAccountUtil(login).GetUserInfo().getToken().isEmpty());
    }

    @Test
    public void registerWithTheSmsCodeThenLogIn() {
        String phone = "13912345678";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_reg).performClick();
        Intent toReg = next(login, RegActivity.class);
        RegActivity reg = Robolectric.buildActivity(RegActivity.class, toReg).setup().get();
        // The capture only lasts while the code is requested, and try-with-resources puts
        // System.out back even if the wait times out.
        try (LegacyScreens.Stdout out = new LegacyScreens.Stdout()) {
            type(reg, R.id.et_reg_phone, phone);
            reg.findViewById(R.id.btn_reg_telcode).performClick();
            // smsCode returns the last matching line for the number, so a re-sent code replaces an
            // earlier one.
            waitFor("SMS code", () -> out.smsCode(phone) != null);
            type(reg, R.id.et_reg_telcode, out.smsCode(phone));
        }
        type(reg, R.id.et_reg_pwd, "abc123");
        type(reg, R.id.et_reg_repwd, "abc123");
        reg.findViewById(R.id.btn_reg).performClick();
        // the progress dialog is an AlertDialog too: wait for the server's answer
        waitFor("registration", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        // Accepting the server's answer dialog is what closes the registration screen with its
        // result, and idling runs the posted work so that the result code is set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The error tip text is the assertion message, so a refused registration reports why it
        // was refused.
        assertEquals(text(reg.getWindow().getDecorView(), R.id.tv_reg_errtip), Activity.RESULT_OK, shadowOf(reg).getResultCode());

        // back on the login screen with the new account filled in
        shadowOf(login).receiveResult(toReg, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        // receiveResult delivers the registration result to the login screen by hand, because the
        // two activities were built separately.
        assertEquals(phone, text(login.getWindow().getDecorView(), R.id.et_login_phone));
        // No password is typed here; the login uses only what the returned result put on the
        // screen.
        login.findViewById(R.id.btn_login_dologin).performClick();
        awaitStarted(login, MainActivity.class);
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        Intent toReset;
        try (LegacyScreens.Stdout out = new LegacyScreens.Stdout()) {
            type(find, R.id.et_findpwd_phone, PHONE);
            find.findViewById(R.id.btn_findpwd_gettelcode).performClick();
            waitFor("SMS code", () -> out.smsCode(PHONE) != null);
            type(find, R.id.et_findpwd_telcode, out.smsCode(PHONE));
        }
        find.findViewById(R.id.btn_findpwd_next).performClick();
        // Read without waiting, so the reset screen must be started directly by the click.
        toReset = next(find, ResetPwdActivity.class);

        ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class, toReset).setup().get();
        type(reset, R.id.et_resetpwd_newpwd, "new789");
        type(reset, R.id.et_resetpwd_renewpwd, "new789");
        reset.findViewById(R.id.btn_resetpwd_ok).performClick();
        // Saving the new password goes through the backend, so the return to login is awaited.
        awaitStarted(reset, LoginActivity.class);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone, PHONE);
        // Logging in with the new password shows that the reset reached the backend for the demo
        // account.
        type(login, R.id.et_login_pwd, "new789");
        login.findViewById(R.id.btn_login_dologin).performClick();
        awaitStarted(login, MainActivity.class);
    }

    /**
     * Returns the most recent PopupWindow shown in the application, or null if none has been
     * shown; it is re-read on every poll.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Searches depth-first and returns the first Button that is currently shown, or null. A button
     * on a page that is off screen fails isShown() and is skipped.
     */
    private static Button findButton(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof Button && child.isShown()) return (Button) child;
            if (child instanceof android.view.ViewGroup) {
                Button b = findButton((android.view.ViewGroup) child);
                if (b != null) return b;
            }
        }
        return null;
    }
}
