package com.bratator.courier.ui;

import static com.bratator.courier.ui.LegacyScreens.awaitStarted;
import static com.bratator.courier.ui.LegacyScreens.login;
import static com.bratator.courier.ui.LegacyScreens.next;
import static com.bratator.courier.ui.LegacyScreens.text;
import static com.bratator.courier.ui.LegacyScreens.type;
import static com.bratator.courier.ui.LegacyScreens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.testing.TestBackend;
import com.bratator.courier.util.SPUtils;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The legacy main screen's tabs (home, promotions, me) and the account screens behind them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class LegacyAccountTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        login();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeTabShowsTheAccountAndTodaysCounts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-empty tv_ad is the sign that the home data reply has been applied, so the count,
        // balance and banner checks below read filled views.
        waitFor("home data", () -> text(main.getWindow().getDecorView(), R.id.tv_ad).length() > 0);
        assertEquals("0", text(main.getWindow().getDecorView(), R.id.tv_home_sendall));
        // the balance (thousandths of a yuan) is kept for the me tab and the send screen
        assertEquals("100000", new UserAccountUtil(main).GetUserInfo().getBalance());
        // the banner spans the screen, so its slides can be seen and tapped
        assertEquals(main.getWindow().getDecorView().getWidth(), main.findViewById(R.id.banner).getWidth());

        main.findViewById(R.id.ll_home_charge).performClick();
        // The charge tile has to lead to ChargeActivity; the returned intent itself is not used
        // further.
        next(main, ChargeActivity.class);
    }

    @Test
    public void meTabShowsTheBalanceAndItsScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("home data", () -> text(main.getWindow().getDecorView(), R.id.tv_ad).length() > 0);
        main.findViewById(R.id.ll_me_tab).performClick();
        // Idling the main looper runs whatever the tab switch queued before the balance text is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The stored balance is in thousandths of a yuan, so 100000 / 1000 is shown as 100.0.
        assertEquals("100.0", text(main.getWindow().getDecorView(), R.id.tv_me_balance));

        main.findViewById(R.id.rl_me_chargelist).performClick();
        // The list screen is built from the intent the me tab started, so it gets whatever extras
        // that row put in it.
        ChargeListActivity list = Robolectric.buildActivity(ChargeListActivity.class,
                next(main, ChargeListActivity.class)).setup().get();
        ListView records = list.findViewById(R.id.lv_chargelist);
        // The adapter can still be null before the records arrive, so the null check comes first
        // and short-circuits.
        waitFor("charge records", () -> records.getAdapter() != null && records.getAdapter().getCount() > 0);

        main.findViewById(R.id.ll_me_share).performClick();
        // The expected toast text starts with a space, and equals compares it exactly.
        waitFor("share result", () -> " 分享成功啦".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.ll_me_msg).performClick();
        next(main, MyMsgCenterActivity.class);
        main.findViewById(R.id.rl_price_introduce).performClick();
        Intent page = next(main, InfoActivity.class);
        // The price page is handed over as a bare path, not a full URL.
        assertEquals("/mobile/home/desc", page.getStringExtra("url"));
    }

    @Test
    public void chargeShowsTheServersGiftsAndStaysUnpaid() {
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        waitFor("gift fees", () -> {
            // getChildAt returns null until the grid has laid out children, so the null check
            // guards the read of the first gift's tv_sendNum.
            View first = ((android.widget.GridView) charge.findViewById(R.id.charge_grid_layout)).getChildAt(0);
            return first != null && text(first, R.id.tv_sendNum).length() > 0;
        });
        android.widget.GridView grid = charge.findViewById(R.id.charge_grid_layout);
        // Chooses the fourth gift, passing 3 as both position and id.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        type(charge, R.id.et_chargeinfo_phone, LegacyScreens.PHONE);
        charge.findViewById(R.id.tv_chargeinfo_pay).performClick();
        waitFor("payment answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // A refused payment must not move on to any other screen.
        assertNull(shadowOf(charge).getNextStartedActivity());
    }

    @Test
    public void settingsClearCacheChangePasswordTogglePushAndSignOut() throws Exception {
        File records = new File(Environment.getExternalStorageDirectory(), "com.bratator.courier/cache/record");
        assertTrue(records.mkdirs());
        Files.write(new File(records, "1.amr").toPath(), new byte[2048]);
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        Files.write(cached.toPath(), new byte[100]);

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Only the 2048-byte record counts here: 2048 / 1024 gives 2.00KB. The 100 bytes of
        // page.html do not show, yet clearing removes that file too.
        assertEquals("2.00KB", text(setting.getWindow().getDecorView(), R.id.tv_setting_clear));
        setting.findViewById(R.id.rl_setting_clear).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing finishes asynchronously, so the toast is awaited before the size text and files
        // are checked.
        waitFor("cache cleared", () -> "清理完成！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0.0B", text(setting.getWindow().getDecorView(), R.id.tv_setting_clear));
        // The record directory itself stays; only its files are gone.
        assertEquals(0, records.list().length);
        assertFalse(cached.exists());

        setting.findViewById(R.id.rl_setting_changepwd).performClick();
        ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class,
                next(setting, ResetPwdActivity.class)).setup().get();
        type(reset, R.id.et_resetpwd_oldpwd, LegacyScreens.PASSWORD);
        type(reset, R.id.et_resetpwd_newpwd, "654321");
        type(reset, R.id.et_resetpwd_renewpwd, "654321");
        reset.findViewById(R.id.btn_resetpwd_ok).performClick();
        // The reset screen finishing is the sign the change went through; the new password is used
        // for the second login below.
        waitFor("password changed", reset::isFinishing);

        SwitchButton push = setting.findViewById(R.id.sb_setting_push);
        push.setChecked(!push.isChecked());
        push.performClick();
        // Whatever state the toggle ends in, the stored disablePush flag must be its opposite: a
        // checked switch means push is on.
        assertEquals(!push.isChecked(), SPUtils.getBoolean(setting, "disablePush"));

        setting.findViewById(R.id.btn_setting_signout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Signing out confirms through a dialog, starts the login screen and drops the stored
        // account.
        awaitStarted(setting, LoginActivity.class);
        assertFalse(new UserAccountUtil(setting).hasLogin());

        // the old password is refused now, the new one logs in
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone, LegacyScreens.PHONE);
        type(login, R.id.et_login_pwd, LegacyScreens.PASSWORD);
        login.findViewById(R.id.btn_login_dologin).performClick();
        // A refused login shows a popup, not a toast. popup() is read again on each poll because
        // it may be null until the reply arrives.
        waitFor("refusal", () -> popup() != null && popup().isShowing());
        assertEquals("手机号或密码错误", text(popup().getContentView(), R.id.pop_title));
        // The popup is closed before the retry, so a later popup() read is not this stale one.
        popup().getContentView().findViewById(R.id.pop_sure).performClick();
        type(login, R.id.et_login_pwd, "654321");
        login.findViewById(R.id.btn_login_dologin).performClick();
        awaitStarted(login, MainActivity.class);
        assertTrue(new UserAccountUtil(login).hasLogin());
    }

    @Test
    public void aboutShowsTheVersionAndChecksForUpdates() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("V" + ((MyApp) about.getApplication()).getVersionName(),
                text(about.getWindow().getDecorView(), R.id.tv_about_version));
        // a legacy MainActivity of an earlier test checks for updates 1.5 s after it starts, and its
        // request (same tag) cancels one of About's that is still in flight: let it go out first
        Thread.sleep(1600);
        about.findViewById(R.id.rl_about_update).performClick();
        waitFor("update check", () -> "已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));

        // an older install is offered the server's version: it is downloaded and handed to the installer
        shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).versionName = "0.9";
        // Mounted external storage and the write permission let the download land as new.apk
        // there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(about.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        about.findViewById(R.id.rl_about_update).performClick();
        // a legacy MainActivity of an earlier test may still be checking for updates: take About's own dialogs
        waitFor("update offer", () -> shownBy(about, Dialog.class) != null
                && shownBy(about, Dialog.class).findViewById(R.id.btn_update_id_ok) != null);
        // shownBy is used rather than the latest dialog, so an update dialog from another activity
        // cannot be taken by mistake.
        Dialog offer = shownBy(about, Dialog.class);
        assertEquals("新版本 1.0", ((TextView) offer.findViewById(R.id.tv_update_content)).getText().toString());
        offer.findViewById(R.id.btn_update_id_ok).performClick();
        // peekNextStartedActivity leaves the intent in place; the next line takes it off.
        waitFor("installer", () -> shadowOf(about).peekNextStartedActivity() != null);
        Intent install = shadowOf(about).getNextStartedActivity();
        // The installer gets a content URI from the app's file provider, carrying the
        // package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.bratator.courier.fileprovider", install.getData().getAuthority());

        byte[] served;
        try (InputStream in = new URL(System.getProperty("courier.legacyUrl") + "upload/courier-1.0.apk").openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "new.apk").toPath()));
        ProgressDialog progress = shownBy(about, ProgressDialog.class);
        // The progress dialog counts bytes: its max and final progress both equal the file length,
        // and it is closed once done.
        assertEquals(served.length, progress.getMax());
        assertEquals(served.length, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    /** The last dialog of the given type the activity showed. */
    private static <T extends Dialog> T shownBy(Activity owner, Class<T> type) {
        // Walks from the end of the list, so the first match is the newest dialog of that type.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            // A dialog's context may be a wrapper, such as a themed one, around the activity.
            // Unwrapping stops at the first Activity or non-wrapper, and the owner check compares
            // identity.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == owner && type.isInstance(shown.get(i))) return type.cast(shown.get(i));
        }
        // Null when the activity showed no dialog of that type.
        return null;
    }

    private static PopupWindow popup() {
        // The latest popup any screen showed, or null if none was shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void feedbackIsSent() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(feedback, R.id.et_feedback_content, "扫描时最好能自动对焦一下");
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        // After a successful submit the layout no longer contains the submit button, so a null
        // lookup marks the thanks page.
        waitFor("thanks page", () -> feedback.findViewById(R.id.btn_feedback_submit) == null);
    }

    @Test
    public void promotionOpensItsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_trends_tab).performClick();
        // Idling lets the tab switch set up the promotions list before it is polled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.lv_trendlist);
        // The count has to exceed the header count, so at least one real promotion row exists.
        waitFor("promotions", () -> list.getAdapter() != null
                && list.getAdapter().getCount() > list.getHeaderViewsCount());
        // Positions count headers, so the first promotion sits at the header count; with one
        // header it is position 1.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        Intent page = next(main, InfoActivity.class);
        // The promotion's page is handed over as a path under /mobile/home/.
        assertTrue(page.getStringExtra("url").startsWith("/mobile/home/"));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, page).setup().get();
        // The info screen's title comes from the intent's title extra.
        assertEquals(page.getStringExtra("title"), text(info.getWindow().getDecorView(), R.id.tv_info_title));
    }
}
