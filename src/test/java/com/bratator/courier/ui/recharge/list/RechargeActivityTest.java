/*
 * Drives the bundle list end to end under Robolectric. setUp starts the backend, then registers
 * and logs in an account. The single test opens the list from Home, checks the rows, pulls up
 * twice to load more, opens the explanation page and taps buy on a row. recordCalls captures every
 * LiveData call the app makes, so the test can count bundleList requests and read the page number
 * each one sent. tearDown stops the server.
 */
package com.bratator.courier.ui.recharge.list;

import static com.bratator.courier.ui.base.AppScreens.*;
import static com.bratator.courier.ui.recharge.RechargeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.bean.other.RechargeItem;
import com.bratator.courier.bean.request.RechargeListRequest;
import com.bratator.courier.ui.main.MainActivity;
import com.bratator.courier.ui.recharge.order.RechargeOrderActivity;
import com.bratator.courier.ui.web.WebActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bundle list, reached from Home, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {
    private static final String MOBILE = "13800000071";
    private static final String PASSWORD = "qa7x9k2m";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The backend must be up before register and loginAs talk to it; the returned server is
        // kept so tearDown can stop it.
        server = startBackend();
        register(MOBILE, PASSWORD);
        loginAs(MOBILE, PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bundlesLoadPageByPageTheExplanationOpensItsPageAndBuyingOpensTheOrder() {
        // recordCalls swaps NetManager.liveData, so it has to run before MainActivity starts, or
        // the first bundleList call would bypass the proxy and the counts below would be off by
        // one.
        Calls calls = recordCalls();
        MainActivity main = start(MainActivity.class);
        click(main, R.id.home_recharge_tv);
        Activity recharge = follow(main);
        assertTrue(recharge instanceof RechargeActivity);
        RecyclerView list = recharge.findViewById(R.id.recharge_recycler_view);
        // Both counts are checked because the adapter can hold three items before the RecyclerView
        // has laid out three child views, and getChildAt below needs the views.
        waitFor("the bundles", () -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        View row = list.getChildAt(1);
        assertEquals("短信1000条", ((TextView) row.findViewById(R.id.recharge_sms_count_tv)).getText().toString());
        assertEquals("推荐", ((TextView) row.findViewById(R.id.recharge_sms_price_type_tv)).getText().toString());
        assertEquals("¥45.00", ((TextView) row.findViewById(R.id.recharge_sms_present_prince_tv)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.recharge_sms_price_type_tv).getVisibility());

        // the server has one page only: each load-more asks for page 2, and the list stays as it is
        SmartRefreshLayout refresh = recharge.findViewById(R.id.refreshLayout);
        // i is the bundleList count expected after each drag: the first load made 1, so the two
        // drags make 2 and 3. n copies i because the lambda needs an effectively final value.
        for (int i = 2; i <= 3; i++) {
            int n = i;
            // A negative dy starts the finger near the bottom and moves it up, which the refresh
            // layout takes as load more.
            drag(refresh, -400);
            // Waiting for isLoading to turn false as well makes sure the answer has been applied
            // before the item count is checked.
            waitFor("load-more " + n, () -> calls.count("bundleList") == n && !refresh.isLoading());
            assertEquals(Integer.valueOf(2), ((RechargeListRequest) calls.requests.get(calls.last("bundleList"))).getPageNumber());
            assertEquals(3, list.getAdapter().getItemCount());
        }

        click(recharge, R.id.bar_right_text_tv);
        Activity web = follow(recharge);
        assertTrue(web instanceof WebActivity);
        assertTrue(web.getIntent().getStringExtra("url").endsWith("/6061b3cb45a143023a98aa3d"));
        assertEquals("充值说明", text(web, R.id.bar_name_tv));

        // Only the started intent is inspected. The RechargeItem it carries must be the second
        // row's bundle, id 2 with 1000 messages.
        row.findViewById(R.id.recharge_buy_btn).performClick();
        Intent order = shadowOf(recharge).getNextStartedActivity();
        assertEquals(RechargeOrderActivity.class.getName(), order.getComponent().getClassName());
        RechargeItem item = (RechargeItem) order.getSerializableExtra(RechargeOrderActivity.RECHARGE_ITEM);
        assertEquals(Integer.valueOf(1000), item.getSmsNum());
        assertEquals(Integer.valueOf(2), item.getId());
    }
}
