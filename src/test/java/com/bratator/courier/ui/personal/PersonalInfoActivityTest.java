/*
 * Personal info for an account registered and logged in through the API. The first test renames
 * the user through the edit dialog and changes the password. After the change, both the password
 * screen and the info screen finish and login opens. Logging in with the new password shows that
 * the server kept the new name. The second test checks that logout finishes the screen and starts
 * login.
 */
package com.bratator.courier.ui.personal;

import static com.bratator.courier.ui.base.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.ui.login.LoginActivity;
import com.bratator.courier.ui.main.MainActivity;
import com.bratator.courier.ui.password.PasswordChangeActivity;
import com.bratator.courier.util.UserKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Personal info: rename, password change, logout, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {
    private static final String MOBILE = "13800000003";
    private static final String PASSWORD = "qa7x9k2m";
    /**
     * The password the account has after the change; the old one is only typed as the current
     * password.
     */
    private static final String NEW_PASSWORD = "pz4w8r6t";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = startBackend();
        register(MOBILE, PASSWORD);
        loginAs(MOBILE, PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void renameThenChangePasswordAndLogInAgainWithTheNewOne() {
        PersonalInfoActivity info = start(PersonalInfoActivity.class);
        // The name shown before any rename for this account.
        assertEquals("用户0003", text(info, R.id.tvUserName));

        click(info, R.id.ivEdit);
        Dialog modify = ShadowDialog.getLatestDialog();
        ((EditText) modify.findViewById(R.id.etEdit)).setText("小王");
        modify.findViewById(R.id.tvConfirm).performClick();
        waitFor("the new name", () -> "小王".equals(text(info, R.id.tvUserName)));
        // Confirming the edit also dismisses the dialog.
        assertTrue(!modify.isShowing());

        click(info, R.id.rlModifyPwd);
        Activity change = follow(info);
        assertTrue(change instanceof PasswordChangeActivity);
        type(change, R.id.etOldPwd, PASSWORD);
        type(change, R.id.etNewPwd, NEW_PASSWORD);
        type(change, R.id.etConfirmPwd, NEW_PASSWORD);
        click(change, R.id.tvConfirm);
        // The password answer comes from the server; only then does the change screen finish and
        // start login.
        waitFor("the login screen", () -> change.isFinishing() && shadowOf(change).peekNextStartedActivity() != null);
        // The info screen is closed as well, so after the change login is the only screen left to
        // open.
        assertTrue(info.isFinishing());
        Activity login = follow(change);
        assertTrue(login instanceof LoginActivity);

        type(login, R.id.login_phone_et, MOBILE);
        type(login, R.id.login_password_et, NEW_PASSWORD);
        click(login, R.id.login_in_btn);
        // This login asks for the user agreement again before it goes on.
        ShadowDialog.getLatestDialog().findViewById(R.id.user_agree_btn).performClick();
        waitFor("Main", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // the server kept the new name
        assertEquals("小王", UserKt.getUser().getUsername());
    }

    @Test
    public void logoutReturnsToLogin() {
        PersonalInfoActivity info = start(PersonalInfoActivity.class);
        // click() runs the main looper, so logging out needs no wait.
        click(info, R.id.btnLogout);
        assertTrue(info.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }
}
