/*
 * Tests the legacy shop screens as the logged-in demo account, with a backend started for each
 * test. The goods are fetched through GoodService by firstGoods, and their id is passed to the
 * details screen as an extra. The details screen leads on to the pay screen and the saved-contact
 * screen. Payment is only checked up to the point of ordering: Alipay answers with a failure and
 * the WeChat order starts. order creates a goods order through GoodService, and LegacyApi.payOrder
 * marks it paid so that the orders list shows it. token gives each request a new parameter map
 * holding the stored access token.
 */
package com.bratator.courier.ui;

import static com.bratator.courier.ui.LegacyScreens.login;
import static com.bratator.courier.ui.LegacyScreens.next;
import static com.bratator.courier.ui.LegacyScreens.text;
import static com.bratator.courier.ui.LegacyScreens.type;
import static com.bratator.courier.ui.LegacyScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;
import backend.LegacyApi;
import com.bratator.courier.R;
import com.bratator.courier.bean.GoodBean;
import com.bratator.courier.engine.GoodService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.holder.BannerHolder;
import com.bratator.courier.holder.GoodHolder;
import com.bratator.courier.testing.TestBackend;
import com.bratator.courier.util.HttpUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The legacy shop: goods details, paying for goods (stays unpaid), goods orders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class LegacyShopTest {
    /**
     * Held so that tearDown can stop the backend started for this test.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // Logs in through the login screen, so token() has a stored account to read.
        login();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void goodDetailsLeadToPayingWithTheSavedContactAndStayUnpaid() {
        GoodBean goods = firstGoods();
        Intent toDetail = new Intent().putExtra("id", goods.getId());
        GoodDetailActivity detail = Robolectric.buildActivity(GoodDetailActivity.class, toDetail).setup().get();
        RecyclerView rows = detail.findViewById(R.id.mRecyclerView);
        // Waits until row 1 has a view holder, which requires the adapter to be set and the rows
        // to be laid out.
        waitFor("goods info", () -> rows.getAdapter() != null && rows.findViewHolderForAdapterPosition(1) != null);
        // banner, info, two detail pictures, end
        assertEquals(5, rows.getAdapter().getItemCount());
        View info = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(goods.getGoodName(), text(info, R.id.TV_goodName));
        assertEquals("￥25.0", text(info, R.id.TV_goodPrice));
        // BannerHolder keeps the cover image URLs it was given, so they can be read straight from
        // the holder.
        List<String> covers = ((BannerHolder) rows.findViewHolderForAdapterPosition(0)).images;
        assertEquals(1, covers.size());
        // The URL is the assertion message, so a mismatch shows the actual path.
        assertTrue(covers.get(0), covers.get(0).endsWith("/upload/goods/" + goods.getId() + ".png"));

        detail.findViewById(R.id.IV_contactkefu).performClick();
        // Opening the contact link needs no request, so the intent is read right away.
        assertTrue(next(detail, InfoActivity.class).getStringExtra("url").startsWith("https://www.sobot.com/"));

        info.findViewById(R.id.tv_sizeOne).performClick();
        // One press of add takes the quantity from 1 to 2, which is the num extra checked next.
        info.findViewById(R.id.BT_addNum).performClick();
        detail.findViewById(R.id.TV_buy).performClick();
        Intent toPay = next(detail, ShopPayActivity.class);
        assertEquals(2, toPay.getIntExtra("num", 0));

        // The controller is kept so that the pay screen can be paused and resumed later.
        ActivityController<ShopPayActivity> payController = Robolectric.buildActivity(ShopPayActivity.class, toPay).setup();
        ShopPayActivity pay = payController.get();
        assertEquals("￥57.0", text(pay.getWindow().getDecorView(), R.id.TV_totalNum));
        pay.findViewById(R.id.btn_shopapy_pay).performClick();
        // With no contact saved, paying is refused at once with a toast and no request.
        assertEquals("请先设置收货人", ShadowToast.getTextOfLatestToast());

        pay.findViewById(R.id.ll_editLocation).performClick();
        MyLocationActivity location = Robolectric.buildActivity(MyLocationActivity.class,
                next(pay, MyLocationActivity.class)).setup().get();
        type(location, R.id.et_location_name, "张三");
        type(location, R.id.et_location_phone, "13912345678");
        type(location, R.id.et_location_address, "北京市朝阳区建国路1号");
        location.findViewById(R.id.btn_location_save).performClick();
        // Saving the contact closes the location screen by itself.
        assertTrue(location.isFinishing());
        // The pay screen shows the saved contact only after it has been resumed, so a pause and
        // resume stand in for returning to it.
        payController.pause().resume();
        assertEquals("收货人：张三", text(pay.getWindow().getDecorView(), R.id.TV_pay_person));
        assertEquals("13912345678", text(pay.getWindow().getDecorView(), R.id.TV_pay_phone));

        pay.findViewById(R.id.btn_shopapy_pay).performClick();
        waitFor("Alipay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        pay.findViewById(R.id.rl_chargeinfo_wxpay).performClick();
        pay.findViewById(R.id.btn_shopapy_pay).performClick();
        waitFor("WeChat order", () -> "正在支付,请稍等...".equals(ShadowToast.getTextOfLatestToast()));
        // The WeChat order leaves the pay screen open while it waits for payment.
        assertTrue(!pay.isFinishing());
    }

    @Test
    public void goodsThatCannotBeBoughtAreRefusedWithoutACrash() {
        // details that failed to load: buying does nothing
        GoodDetailActivity unknown = Robolectric.buildActivity(GoodDetailActivity.class).setup().get();
        waitFor("the failed details", () -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()));
        unknown.findViewById(R.id.TV_buy).performClick();
        // Buying on details that failed to load must not start the pay screen.
        assertNull(shadowOf(unknown).getNextStartedActivity());

        // sold out: an emptied quantity stops at 0, which buying refuses
        Intent toDetail = new Intent().putExtra("id", firstGoods().getId());
        GoodDetailActivity detail = Robolectric.buildActivity(GoodDetailActivity.class, toDetail).setup().get();
        RecyclerView rows = detail.findViewById(R.id.mRecyclerView);
        waitFor("goods info", () -> rows.getAdapter() != null && rows.findViewHolderForAdapterPosition(1) != null);
        ((GoodHolder) rows.findViewHolderForAdapterPosition(1)).stock = 0;
        type(detail, R.id.ET_goodBuyNum, "");
        // Clearing the quantity field puts it back to 0.
        assertEquals("0", text(detail.getWindow().getDecorView(), R.id.ET_goodBuyNum));
        detail.findViewById(R.id.TV_buy).performClick();
        assertEquals("数量必须大于0", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void goodsOrdersListOnlyPaidOrders() {
        GoodBean goods = firstGoods();
        // an order nobody paid is not listed
        String orderNo = order(goods);
        ShopOrderActivity empty = Robolectric.buildActivity(ShopOrderActivity.class).setup().get();
        View rows = empty.findViewById(R.id.RL_orderLayout);
        // The list layout is hidden and the info layout shown when there are no paid orders.
        waitFor("empty list", () -> rows.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.infoLayout).getVisibility());

        assertTrue(LegacyApi.payOrder(orderNo));
        ShopOrderActivity orders = Robolectric.buildActivity(ShopOrderActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.LV_orderList);
        // Waits until the list holds at least one entry beyond its header and footer views.
        waitFor("orders", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("订单编号：" + orderNo, text(row, R.id.TV_orderNumber));
        // A paid goods order is listed with the status that means it is waiting to be shipped.
        assertEquals("待发货", text(row, R.id.TV_orderStatus));
    }

    private static GoodBean firstGoods() {
        // Holds the first goods item or the failure value, so that a failed request with a
        // non-null value also ends the wait.
        Object[] found = new Object[1];
        new GoodService(org.robolectric.RuntimeEnvironment.getApplication()).getGoodList(token(), new HttpUtil() {
            @Override
            public <T> void doHttpResult(T t, Map<String, String> otherMsg) {
                // Takes the first goods item of the list; later tests use its id and name.
                found[0] = ((List<?>) t).get(0);
            }

            @Override
            public <T> void doHttpFailResult(T t) {
                found[0] = t;
            }
        });
        waitFor("goods list", () -> found[0] != null);
        return (GoodBean) found[0];
    }

    /** A goods order made as the pay screen makes it; returns its number. */
    private static String order(GoodBean goods) {
        Map<String, String> params = token();
        // Sent as a string, in the form the pay screen sends it.
        params.put("money", "25000");
        params.put("num", "1");
        params.put("goodsID", String.valueOf(goods.getId()));
        params.put("remark", "");
        params.put("contactPhone", "13912345678");
        params.put("name", "张三");
        params.put("address", "北京市朝阳区建国路1号");
        String[] orderNo = new String[1];
        new GoodService(org.robolectric.RuntimeEnvironment.getApplication()).wxpay(params, new HttpUtil() {
            @Override
            public <T> void doHttpResult(T t, Map<String, String> otherMsg) {
                // The order number comes from the extra map, not from the result object.
                orderNo[0] = otherMsg.get("orderno");
            }

            @Override
            public <T> void doHttpFailResult(T t) {
                // A marker that ends the wait on failure; the paid-order check later fails on it.
                orderNo[0] = "failed";
            }
        });
        waitFor("goods order", () -> orderNo[0] != null);
        return orderNo[0];
    }

    private static Map<String, String> token() {
        // A new mutable map on each call, so order() can add its own parameters without affecting
        // other calls.
        Map<String, String> params = new HashMap<>();
        params.put("accesstoken", new UserAccountUtil(org.robolectric.RuntimeEnvironment.getApplication())
                .GetUserInfo().getToken());
        return params;
    }
}
