/*
 * Runs the old promotion screens as the logged-in demo account, against a backend seeded through
 * the legacy.coupons system property. The charge test goes from the share screen to the charge
 * screen and picks a coupon from the coupon list. It then places a WeChat order and marks it paid
 * directly through LegacyApi, outside the app. Afterwards it checks the coupon states, the
 * charge-complete screen, and a refresh that the server refuses. The gift test checks a failed
 * Alipay answer and the share toast. loaded and row read coupon rows after skipping the list's
 * header views.
 */
package com.bratator.courier.ui;

import static com.bratator.courier.ui.LegacyScreens.awaitStarted;
import static com.bratator.courier.ui.LegacyScreens.login;
import static com.bratator.courier.ui.LegacyScreens.next;
import static com.bratator.courier.ui.LegacyScreens.text;
import static com.bratator.courier.ui.LegacyScreens.type;
import static com.bratator.courier.ui.LegacyScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import backend.BackendServer;
import backend.LegacyApi;
import com.bratator.courier.R;
import com.bratator.courier.testing.TestBackend;
import com.bratator.courier.util.RefreshLayout;
import com.bratator.courier.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The old promotion path: share → charge a custom amount with a coupon → share for the gift; the gift pack. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class LegacyPromotionTest {
    /**
     * Held so that tearDown can stop the backend started for this test.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // ten coupons of 5 元 from 50 元, one of 3 元 from 0 元 that expired yesterday
        System.setProperty("legacy.coupons", String.join(",", java.util.Collections.nCopies(10, "5000:50000:30"))
                + ",3000:0:-1");
        // The property is set before the backend starts, and it is cleared in tearDown so that it
        // does not carry over to other tests in the same JVM.
        server = TestBackend.start();
        // Logs in through the login screen, so every test starts with a stored token.
        login();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("legacy.coupons");
    }

    @Test
    public void customAmountWithACouponThenShareTheChargeForItsGift() {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        share.findViewById(R.id.btn_share_charge).performClick();
        OldChargeActivity charge = Robolectric.buildActivity(OldChargeActivity.class,
                next(share, OldChargeActivity.class)).setup().get();
        ((View) charge.findViewById(R.id.et_chargeinfo_fee).getParent()).performClick();
        type(charge, R.id.et_chargeinfo_fee, "80");
        // Read straight after typing, so both totals must be recomputed without a server round
        // trip.
        assertEquals("合计：80.0元", text(charge.getWindow().getDecorView(), R.id.tv_chargeinfo_payfee));
        assertEquals("总金额：100.0元", text(charge.getWindow().getDecorView(), R.id.tv_chargeinfo_sumfee));

        charge.findViewById(R.id.rl_chargeinfo_selcoupon).performClick();
        Intent toCoupons = next(charge, CouponActivity.class);
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class, toCoupons).setup().get();
        ListView list = loaded(coupons, 10);
        // The position passed to performItemClick counts the list's header views, if there are
        // any, as the list itself does.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        // Passes the coupon screen's result back to the charge screen by hand, because the two
        // activities were built separately.
        shadowOf(charge).receiveResult(toCoupons, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
        assertEquals("5元优惠券", text(charge.getWindow().getDecorView(), R.id.tv_chargeinfo_couponname));

        charge.findViewById(R.id.rl_chargeinfo_wxpay).performClick();
        charge.findViewById(R.id.btn_chargeinfo_pay).performClick();
        // The order number saved under orderNO is the sign that the order was created; it is empty
        // until then.
        waitFor("WeChat order", () -> !SPUtils.getString(charge, "orderNO").isEmpty());
        assertEquals("正在支付,请稍等...", ShadowToast.getTextOfLatestToast());

        // paid outside the app: the coupon sent with the order is used, the expired one is invalid
        assertTrue(LegacyApi.payOrder(SPUtils.getString(charge, "orderNO")));
        // Rebuilt from the same intent, so the coupon list is loaded again after the payment.
        coupons = Robolectric.buildActivity(CouponActivity.class, toCoupons).setup().get();
        list = loaded(coupons, 10);
        // Each row state uses its own layout, so the row's state is identified by which money view
        // the row contains.
        assertNotNull(row(list, 0).findViewById(R.id.tv_couponused_money));
        assertNotNull(row(list, 1).findViewById(R.id.tv_couponvalid_money));
        // Fetches the next page, which brings in the eleventh coupon, the expired one.
        coupons.onLoad();
        loaded(coupons, 11);
        assertEquals("￥3", text(row(list, 10), R.id.tv_couponinvalid_money));

        ChargeOkActivity ok = Robolectric.buildActivity(ChargeOkActivity.class).setup().get();
        // The amount is read as soon as the screen is set up, so it is already on the screen at
        // that point.
        assertEquals("14.28元", text(ok.getWindow().getDecorView(), R.id.tv_share_ok_money));
        ok.findViewById(R.id.btn_charge_ok_share).performClick();
        awaitStarted(ok, ChargeListActivity.class);
        assertTrue(ok.isFinishing());

        // a refresh that the server refuses (the session has ended) stops spinning
        coupons.getSharedPreferences("uinfo", Context.MODE_PRIVATE).edit().putString("token", "ended").commit();
        RefreshLayout refresh = coupons.findViewById(R.id.srl_couponlist);
        // The spinner is turned on first, so the wait below proves that the refusal turned it off
        // again.
        refresh.setRefreshing(true);
        coupons.onRefresh();
        waitFor("refused refresh", () -> !refresh.isRefreshing());
    }

    @Test
    public void giftPackStaysUnpaidAndPromotionInfoShares() {
        TrendsGiftActivity gift = Robolectric.buildActivity(TrendsGiftActivity.class).setup().get();
        gift.findViewById(R.id.tv_pay).performClick();
        waitFor("Alipay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed payment must not open any other screen.
        assertTrue(shadowOf(gift).getNextStartedActivity() == null);

        TrendsInfoActivity info = Robolectric.buildActivity(TrendsInfoActivity.class).setup().get();
        info.findViewById(R.id.btn_trendsinfo_share).performClick();
        // The expected text keeps its leading space, exactly as the screen shows it.
        waitFor("share result", () -> " 分享成功啦".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits until the list holds exactly the given number of data rows, not counting headers, so
     * more rows than expected also ends in a timeout.
     */
    private static ListView loaded(CouponActivity coupons, int rows) {
        ListView list = coupons.findViewById(R.id.lv_couponlist);
        waitFor(rows + " coupons", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() == rows);
        return list;
    }

    private static View row(ListView list, int index) {
        // Builds a fresh view for the data row after the headers, with no view to reuse, rather
        // than reading the view that is on screen.
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }
}
