/*
 * Recharge orders and SMS consumption by month, opened from Me. setUp starts the backend with a
 * balance of 100, creates 21 orders over plain HTTP, pays the newest one and sends one SMS. The
 * test checks the recharge list (a header plus a 20-row page), an order's details, loading more, a
 * repeated month pick and a pull that restart at page 1, then the consumption tab and a month
 * picker whose wheels are turned through the listener the screen registered.
 */
package com.bratator.courier.ui.recharge;

import static com.bratator.courier.ui.base.AppScreens.*;
import static com.bratator.courier.ui.recharge.RechargeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import backend.AppApi;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.bean.User;
import com.bratator.courier.bean.other.SmsNumber;
import com.bratator.courier.bean.other.SmsSendItem;
import com.bratator.courier.bean.request.SmsSendRequest;
import com.bratator.courier.net.NetManager;
import com.bratator.courier.ui.main.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Recharge orders and SMS consumption by month, reached from Me. */
@RunWith(RobolectricTestRunner.class)
public class RechargeConsumeActivityTest {
    private static final String MOBILE = "13800000073";
    private static final String PASSWORD = "qa7x9k2m";

    private BackendServer server;
    private User user;
    /**
     * Overwritten on each pass of the loop, so it ends as the id of the 21st order, the newest.
     */
    private String paidId;

    @Before
    public void setUp() throws Exception {
        System.setProperty("backend.app.initialBalance", "100");
        server = startBackend();
        System.clearProperty("backend.app.initialBalance");
        register(MOBILE, PASSWORD);
        user = loginAs(MOBILE, PASSWORD);
        // 21 orders (a page is 20), the newest paid, and one SMS sent
        for (int i = 0; i < 21; i++) paidId = createOrder();
        assertTrue(AppApi.payOrder(paidId));
        NetManager.get().sendSms(new SmsSendRequest(Collections.singletonList(
                new SmsSendItem("13900000073", "", 0, 99999L, new SmsNumber(), "", false, false)))).blockingFirst();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Creates an unpaid 200-SMS Alipay order on the server as the app would; returns its id. */
    private String createOrder() throws Exception {
        // Posts straight to the server with the logged-in user's token, bypassing the app's
        // client.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "app/charge/create").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty(NetManager.HEADER_TOKEN, user.getToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"bundleId\":1,\"payWay\":\"ALIONLINE\"}".getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The order id is read from result.orderId in the JSON answer.
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("result").get("orderId").getAsString();
    }

    @Test
    public void ordersAndConsumptionByMonthWithRefreshLoadMoreDetailAndMonthPicker() throws Exception {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.main_tab_me_ll);
        click(main, R.id.rlCharge);
        RechargeConsumeActivity rc = (RechargeConsumeActivity) follow(main);
        View recharge = fragment(rc, RechargeFragment.class).requireView();
        RecyclerView orders = recharge.findViewById(R.id.recyclerView);
        waitFor("the first page", () -> orders.getAdapter().getItemCount() == 21); // the header and 20 rows
        String month = DateTime.now().toString("yyyy-MM");
        assertEquals(month, textIn(recharge, R.id.tvOptionsDate));
        assertEquals("共21条,充值共10.0元", textIn(recharge, R.id.tvDes));

        // the newest order, tapped, shows its details
        orders.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity detail = follow(rc);
        assertTrue(detail instanceof RechargeDetailActivity);
        assertEquals(paidId, text(detail, R.id.tvOrderId));
        assertEquals("支付宝", text(detail, R.id.tvPayWay));
        assertEquals("10.0元", text(detail, R.id.tvAmount));
        assertEquals("支付成功", text(detail, R.id.tvStatus));
        // Only the first ten characters, the yyyy/MM/dd date, are compared.
        assertEquals(DateTime.now().toString("yyyy/MM/dd"), text(detail, R.id.tvCreateTime).substring(0, 10));

        // load more brings the 21st; a pull after a new order starts again from page 1
        orders.scrollToPosition(20);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        drag(recharge.findViewById(R.id.refreshLayout), -400);
        waitFor("the second page", () -> orders.getAdapter().getItemCount() == 22);
        // the month picked again shows that month's first page
        recharge.findViewById(R.id.tvOptionsDate).performClick();
        pickerButton("确定").performClick();
        waitFor("the month's first page", () -> orders.getAdapter().getItemCount() == 21);
        // This makes 22 orders: the pull below shows the new total, but the list still holds only
        // page 1.
        createOrder();
        orders.scrollToPosition(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        drag(recharge.findViewById(R.id.refreshLayout), 400);
        waitFor("the refreshed list", () -> textIn(recharge, R.id.tvDes).startsWith("共22条"));
        assertEquals(21, orders.getAdapter().getItemCount());

        ((TabLayout) rc.findViewById(R.id.tabLayout)).getTabAt(1).select();
        View consume = fragment(rc, ConsumeFragment.class).requireView();
        RecyclerView traces = consume.findViewById(R.id.recyclerView);
        // The header plus the one SMS sent in setUp.
        waitFor("the consumption", () -> traces.getAdapter().getItemCount() == 2);
        assertEquals("共1条,消费共1条", textIn(consume, R.id.tvDes));
        View trace = traces.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("发送1条", ((TextView) trace.findViewById(R.id.tvQuantity)).getText().toString());
        assertEquals(DateTime.now().toString("MM/dd"), ((TextView) trace.findViewById(R.id.tvTime)).getText().toString().substring(0, 5));

        // the month picker: last month has nothing
        consume.findViewById(R.id.tvOptionsDate).performClick();
        List<NumberPicker> wheels = new ArrayList<>();
        for (View v : pickerViews()) if (v instanceof NumberPicker) wheels.add((NumberPicker) v);
        // Two wheels, year first and then month.
        assertEquals(2, wheels.size());
        // Both wheels are set, so a January run turns the year back one and the month to 12.
        DateTime last = DateTime.now().minusMonths(1);
        turn(wheels.get(0), last.getYear());
        turn(wheels.get(1), last.getMonthOfYear());
        pickerButton("确定").performClick();
        waitFor("last month", () -> textIn(consume, R.id.tvOptionsDate).equals(last.toString("yyyy-MM"))
                && textIn(consume, R.id.tvDes).equals("共0条,消费共0条"));
    }

    /**
     * Returns the first fragment of the given type that the activity's fragment manager holds, and
     * fails if there is none.
     */
    private static Fragment fragment(RechargeConsumeActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String textIn(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The views of the month picker on screen. */
    private static List<View> pickerViews() {
        // The latest dialog must be the one on screen; its views come back parent before children.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        List<View> views = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), views);
        return views;
    }

    /**
     * contentEquals compares with the CharSequence as it is, so styled text matches too; the first
     * view in tree order wins.
     */
    private static View pickerButton(String label) {
        for (View v : pickerViews()) {
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        }
        throw new AssertionError("no " + label);
    }

    /**
     * Adds each view before its children, depth-first.
     */
    private static void collect(View v, List<View> into) {
        into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
        }
    }

    /** The user turns the wheel to value (the wheel tells its listener, as a scroll does). */
    private static void turn(NumberPicker wheel, int value) throws Exception {
        // NumberPicker.setValue does not call the value-change listener, so the listener the
        // screen set is read from the private field and called by hand, with the value captured
        // before setValue as the old value.
        java.lang.reflect.Field f = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
        f.setAccessible(true);
        int old = wheel.getValue();
        wheel.setValue(value);
        ((NumberPicker.OnValueChangeListener) f.get(wheel)).onValueChange(wheel, old, value);
    }
}
