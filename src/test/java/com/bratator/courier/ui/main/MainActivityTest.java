/*
 * Main's three tabs for a user registered and logged in through the API. setUp gives the new
 * account a starting balance of 100 by setting a backend property only while the server starts,
 * then sends two messages. The test checks Home's counts and balance, a pull that reloads them
 * after a third send, the records tab with all three sends, Me's name and message count, and the
 * two back presses that exit.
 */
package com.bratator.courier.ui.main;

import static com.bratator.courier.ui.base.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.bean.other.SmsNumber;
import com.bratator.courier.bean.other.SmsSendItem;
import com.bratator.courier.bean.request.SmsSendRequest;
import com.bratator.courier.net.NetManager;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Main's three tabs with a logged-in user against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MOBILE = "13800000002";
    private static final String PASSWORD = "qa7x9k2m";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The property is cleared right after the backend starts, so it is not left set for later
        // code.
        System.setProperty("backend.app.initialBalance", "100");
        server = startBackend();
        System.clearProperty("backend.app.initialBalance");
        register(MOBILE, PASSWORD);
        loginAs(MOBILE, PASSWORD);
        // two sends today: one delivered, one to a number that does not exist
        send("13900000002", "12345");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one send item per phone with the same fixed values and blocks until the server
     * answers.
     */
    private static void send(String... phones) {
        SmsSendItem[] items = new SmsSendItem[phones.length];
        for (int i = 0; i < phones.length; i++) {
            items[i] = new SmsSendItem(phones[i], "", 0, 99999L, new SmsNumber(), "", false, false);
        }
        NetManager.get().sendSms(new SmsSendRequest(Arrays.asList(items))).blockingFirst();
    }

    @Test
    public void homeRecordsAndMeShowTheUsersDataAndBackTwiceExits() {
        MainActivity main = start(MainActivity.class);
        // The first count to wait for is 2, the two sends from setUp.
        waitFor("today's counts", () -> "2".equals(text(main, R.id.smsCountTv)));
        assertEquals("用户0002", text(main, R.id.user_name_tv));
        assertEquals("1", text(main, R.id.smsSuccessCountTv));
        assertEquals("1", text(main, R.id.smsFailedCountTv));
        String balance = text(main, R.id.tvMessageRemains);
        // The sends used up part of the starting 100.
        assertTrue(balance, Integer.parseInt(balance) < 100);

        // a pull on Home reloads the balance after another send
        send("13900000003");
        pullDown(main.findViewById(R.id.smartRefreshLayout));
        waitFor("the new counts", () -> "3".equals(text(main, R.id.smsCountTv)));
        // The third send lowered the balance again.
        assertTrue(Integer.parseInt(text(main, R.id.tvMessageRemains)) < Integer.parseInt(balance));

        click(main, R.id.main_tab_record_ll);
        // The records tab is page 1 of the view pager.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.slidingViewPager)).getCurrentItem());
        // the list loaded with the tab; a pull brings the third send
        pullDown(main.findViewById(R.id.refreshLayout));
        waitFor("the records", () -> {
            RecyclerView list = main.findViewById(R.id.recyclerView);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        });
        // All three sends of the day are listed.
        assertEquals("共3条", text(main, R.id.tvCount));

        click(main, R.id.main_tab_me_ll);
        assertEquals("用户0002", text(main, R.id.tvUserName));
        // Me shows the same remaining balance as Home, followed by 条.
        assertEquals(text(main, R.id.tvMessageRemains) + "条", text(main, R.id.tvMessageCount));

        // The first back press is consumed and shows the exit hint but does not finish; the second
        // one finishes Main.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再点击一次退出蜂达达", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /** A finger drags the view's content down by 400 px and lets go. */
    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Moves the finger from y=150 to y=500 in steps of 50, which is eight moves; the release
        // at y=500 ends 400 px below the start at y=100.
        for (int y = 150; y <= 500; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 500, 0));
    }
}
