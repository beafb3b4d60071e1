package com.bratator.courier.ui;

import static com.bratator.courier.ui.LegacyScreens.awaitStarted;
import static com.bratator.courier.ui.LegacyScreens.login;
import static com.bratator.courier.ui.LegacyScreens.next;
import static com.bratator.courier.ui.LegacyScreens.text;
import static com.bratator.courier.ui.LegacyScreens.type;
import static com.bratator.courier.ui.LegacyScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.testing.TestBackend;
import com.bratator.courier.util.SPUtils;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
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
        waitFor("home data", () -> text(main.getWindow().getDecorView(), R.id.tv_ad).length() > 0);
        assertEquals("0", text(main.getWindow().getDecorView(), R.id.tv_home_sendall));
        // the balance (thousandths of a yuan) is kept for the me tab and the send screen
        assertEquals("100000", new UserAccountUtil(main).GetUserInfo().getBalance());

        main.findViewById(R.id.ll_home_charge).performClick();
        next(main, ChargeActivity.class);
    }

    @Test
    public void meTabShowsTheBalanceAndItsScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("home data", () -> text(main.getWindow().getDecorView(), R.id.tv_ad).length() > 0);
        main.findViewById(R.id.ll_me_tab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("100.0", text(main.getWindow().getDecorView(), R.id.tv_me_balance));

        main.findViewById(R.id.rl_me_chargelist).performClick();
        ChargeListActivity list = Robolectric.buildActivity(ChargeListActivity.class,
                next(main, ChargeListActivity.class)).setup().get();
        ListView records = list.findViewById(R.id.lv_chargelist);
        waitFor("charge records", () -> records.getAdapter() != null && records.getAdapter().getCount() > 0);

        main.findViewById(R.id.ll_me_share).performClick();
        waitFor("share result", () -> " 分享成功啦".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.ll_me_msg).performClick();
        next(main, MyMsgCenterActivity.class);
        main.findViewById(R.id.rl_price_introduce).performClick();
        Intent page = next(main, InfoActivity.class);
        assertEquals("/mobile/home/desc", page.getStringExtra("url"));
    }

    @Test
    public void chargeShowsTheServersGiftsAndStaysUnpaid() {
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        waitFor("gift fees", () -> {
            View first = ((android.widget.GridView) charge.findViewById(R.id.charge_grid_layout)).getChildAt(0);
            return first != null && text(first, R.id.tv_sendNum).length() > 0;
        });
        android.widget.GridView grid = charge.findViewById(R.id.charge_grid_layout);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        type(charge, R.id.et_chargeinfo_phone, LegacyScreens.PHONE);
        charge.findViewById(R.id.tv_chargeinfo_pay).performClick();
        waitFor("payment answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(charge).getNextStartedActivity());
    }

    @Test
    public void settingsTogglePushAndSignOut() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchButton push = setting.findViewById(R.id.sb_setting_push);
        push.setChecked(!push.isChecked());
        push.performClick();
        assertEquals(!push.isChecked(), SPUtils.getBoolean(setting, "disablePush"));

        setting.findViewById(R.id.btn_setting_signout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStarted(setting, LoginActivity.class);
        assertFalse(new UserAccountUtil(setting).hasLogin());
    }

    @Test
    public void aboutShowsTheVersionAndChecksForUpdates() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("V" + ((MyApp) about.getApplication()).getVersionName(),
                text(about.getWindow().getDecorView(), R.id.tv_about_version));
        about.findViewById(R.id.rl_about_update).performClick();
        waitFor("update check", () -> "已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackIsSent() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(feedback, R.id.et_feedback_content, "扫描时最好能自动对焦一下");
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        waitFor("thanks page", () -> feedback.findViewById(R.id.btn_feedback_submit) == null);
    }

    @Test
    public void promotionOpensItsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_trends_tab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.lv_trendlist);
        waitFor("promotions", () -> list.getAdapter() != null
                && list.getAdapter().getCount() > list.getHeaderViewsCount());
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        Intent page = next(main, InfoActivity.class);
        assertTrue(page.getStringExtra("url").startsWith("/mobile/home/"));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, page).setup().get();
        assertEquals(page.getStringExtra("title"), text(info.getWindow().getDecorView(), R.id.tv_info_title));
    }
}
