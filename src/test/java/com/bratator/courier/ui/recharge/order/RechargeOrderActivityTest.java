/*
 * Covers buying a bundle. Each test goes from Home through the bundle list to the order screen,
 * submits with a payment way, and watches how the screen asks the server for the order's state
 * once it resumes. recordCalls runs before MainActivity starts. As a result, every
 * createChargeOrder and rechargeList call, its answer and its time on the main looper clock are
 * open to the assertions. A payment app counts as present once a package of its name is installed
 * in the shadow package manager. tearDown settles open answers before stopping the server.
 */
package com.bratator.courier.ui.recharge.order;

import static com.bratator.courier.ui.base.AppScreens.*;
import static com.bratator.courier.ui.recharge.RechargeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import backend.AppApi;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.bean.BaseLiveResponse;
import com.bratator.courier.bean.response.CreateChargeOrderResponse;
import com.bratator.courier.ui.main.MainActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Ordering a bundle from Home, paying through the payment apps' SDKs, and the result. */
@RunWith(RobolectricTestRunner.class)
public class RechargeOrderActivityTest {
    private static final String MOBILE = "13800000072";
    private static final String PASSWORD = "qa7x9k2m";

    private BackendServer server;
    private Calls calls;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = startBackend();
        register(MOBILE, PASSWORD);
        loginAs(MOBILE, PASSWORD);
        // Set up before MainActivity starts, so Home's own calls are recorded too.
        calls = recordCalls();
        main = start(MainActivity.class);
    }

    @After
    public void tearDown() {
        // settle runs while the server is still up: it idles the main looper until every observed
        // answer has a value or 10 s pass.
        calls.settle();
        server.stop();
    }

    /** Home → 充值 → the buy button of bundle row. */
    private ActivityController<RechargeOrderActivity> order(int row) {
        click(main, R.id.home_recharge_tv);
        Activity recharge = follow(main);
        RecyclerView list = recharge.findViewById(R.id.recharge_recycler_view);
        // Three rows must be laid out so that getChildAt returns a view for row 0, 1 or 2.
        waitFor("the bundles", () -> list.getChildCount() == 3);
        list.getChildAt(row).findViewById(R.id.recharge_buy_btn).performClick();
        // The controller, not just the activity, is returned because the tests pause and resume
        // the order screen.
        return followController(recharge);
    }

    /** Submits with the chosen way and waits for the server's order; returns its id. */
    private String submit(RechargeOrderActivity o, int way) {
        click(o, way);
        click(o, R.id.recharge_order_submit_btn);
        // The recorded LiveData stays empty until the server replies, so lastAnswer returns null
        // until then.
        waitFor("the order", () -> calls.lastAnswer("createChargeOrder") != null);
        @SuppressWarnings("unchecked")
        BaseLiveResponse<CreateChargeOrderResponse> r =
                (BaseLiveResponse<CreateChargeOrderResponse>) calls.lastAnswer("createChargeOrder");
        // Status 1 means the order was created; otherwise the server's error message becomes the
        // failure text.
        assertEquals(r.getErrorMsg(), 1, r.getStatus());
        return r.getResult().getOrderId();
    }

    @Test
    public void withNoPaymentAppNothingIsOrderedAndAnUnpaidOrderIsPolledSixTimesEvery2sThenShownPending() {
        ActivityController<RechargeOrderActivity> c = order(0);
        RechargeOrderActivity o = c.get();
        assertEquals("用户0072", text(o, R.id.recharge_order_user_name_tv));
        assertEquals("138 0000 0072", text(o, R.id.recharge_order_user_phone_tv));
        assertEquals("短信200条", text(o, R.id.recharge_order_count_tv));
        assertEquals("¥10.00", text(o, R.id.recharge_order_present_price_tv));

        // With no payment app installed, the screen refuses with a toast and createChargeOrder is
        // never called.
        click(o, R.id.recharge_order_payment_alipay_click_rl);
        click(o, R.id.recharge_order_submit_btn);
        assertEquals("未安装支付宝APP，请安装后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, calls.count("createChargeOrder"));

        install(o, "com.eg.android.AlipayGphone");
        // Once the package is installed, the same way succeeds. The started intent's qrcode
        // parameter must begin with out_trade_no set to the id the server returned.
        String orderId = submit(o, R.id.recharge_order_payment_alipay_click_rl);
        Intent pay = shadowOf(o).getNextStartedActivity();
        Uri uri = pay.getData();
        assertEquals("alipays", uri.getScheme());
        assertTrue(uri.getQueryParameter("qrcode"), uri.getQueryParameter("qrcode").startsWith("out_trade_no=" + orderId + "&"));

        // back from Alipay without paying: the billing stand-in answers unpaid each time
        c.pause().resume();
        // Each pass waits for poll n and its answer. Between polls it checks that no result screen
        // has started, then advances the clock 2 s. After the sixth answer it stops, and the
        // result screen is expected.
        for (int i = 1; i <= 6; i++) {
            int n = i;
            waitFor("poll " + n, () -> calls.count("rechargeList") == n && calls.lastAnswer("rechargeList") != null);
            if (n == 6) break;
            assertNull(shadowOf(o).peekNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        }
        // Walks back over the last five gaps, from the sixth poll to the second. For example, 2100
        // ms passes, while 1900 ms or 4000 ms fails.
        for (int i = calls.last("rechargeList"), n = 5; n > 0; n--, i--) {
            long gap = calls.times.get(i) - calls.times.get(i - 1);
            // 2 s after the answer (the wait for an answer lets the clock run too)
            assertTrue("2 s between polls, was " + gap, gap >= 2000 && gap < 4000);
        }
        Activity result = follow(o);
        assertTrue(o.isFinishing());
        // Another 4 s of clock after the screen finishes must bring no seventh poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(6, calls.count("rechargeList"));
        assertTrue(result instanceof RechargeOrderResultActivity);
        assertEquals("待支付", text(result, R.id.recharge_order_result_tv));
        assertEquals(View.VISIBLE, result.findViewById(R.id.tvErrorMsg).getVisibility());
        assertEquals(R.drawable.bg_recharge_result_unpaid, drawableOf(result));
    }

    @Test
    public void aWeChatOrderPaidOnTheServerShowsSuccessAndRefreshesTheHomeBalance() {
        // A new account starts at 0; reading it first lets the later change to 1000 show that Home
        // refreshed.
        waitFor("the balance", () -> "0".equals(text(main, R.id.tvMessageRemains)));
        ActivityController<RechargeOrderActivity> c = order(1);
        RechargeOrderActivity o = c.get();
        install(o, "com.tencent.mm");
        String orderId = submit(o, R.id.recharge_order_payment_wechat_click_rl);

        // The order is paid on the server before the screen resumes, so the very first poll
        // already sees it paid.
        assertTrue(AppApi.payOrder(orderId));
        c.pause().resume();
        waitFor("the result", () -> shadowOf(o).peekNextStartedActivity() != null);
        // One poll is enough: a paid answer starts the result screen without further polls.
        assertEquals(1, calls.count("rechargeList"));
        Activity result = follow(o);
        assertEquals("充值成功", text(result, R.id.recharge_order_result_tv));
        assertEquals(R.drawable.bg_recharge_result_success, drawableOf(result));
        // Home is still alive behind the result screen, and its balance text moves to the bundle's
        // 1000 messages.
        waitFor("Home's new balance", () -> "1000".equals(text(main, R.id.tvMessageRemains)));
    }

    /**
     * Compares backgrounds by the resource id the drawable was created from.
     */
    private static int drawableOf(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.ivBg)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Registers a package of that name, with one signature, in the shadow package manager, which
     * is what the order screen checks before paying.
     */
    private static void install(Activity a, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature("30820122")}; // not the app maker's: no SDK trusts it
        shadowOf(a.getPackageManager()).installPackage(info);
    }
}
