/*
 * Drives the SMS records tab, a record's detail screen and the SMS search screen under Robolectric
 * against a backend started for each test, and checks both what the screens show and what the
 * server holds afterwards. setUp starts the backend with a starting balance of 100 and no review
 * delay, then registers and logs in one account; tearDown stops it. Each test creates its records
 * through the API with sendByApi, so it begins from a known mix of successful and failed sends.
 * Screens are reached through MainActivity and follow, or by building the detail activity directly
 * from a record extra.
 */
package com.bratator.courier.ui.sms.record;

import static com.bratator.courier.ui.base.AppScreens.*;
import static com.bratator.courier.ui.sms.SmsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.bean.request.EditTemplateRequest;
import com.bratator.courier.bean.response.MessageRecord;
import com.bratator.courier.bean.response.SmsTempItem;
import com.bratator.courier.net.NetManager;
import com.bratator.courier.ui.main.MainActivity;
import com.bratator.courier.ui.sms.SmsSearchActivity;
import com.bratator.courier.ui.sms.resend.SmsResendNumberActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The records tab (date and status filters, paging), a record's detail (dial, resend, send again) and the search. */
@RunWith(RobolectricTestRunner.class)
public class SmsRecordDetailActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Both properties are set only around startBackend and cleared right after, so they apply
        // to this server's start and are not left set for later tests in the same JVM.
        System.setProperty("backend.app.initialBalance", "100");
        System.setProperty("backend.app.reviewDelayMs", "0");
        server = startBackend();
        System.clearProperty("backend.app.initialBalance");
        System.clearProperty("backend.app.reviewDelayMs");
        // The account has to exist before loginAs; the API helpers used by the tests then act as
        // this user.
        register("13800000091", "qa7x9k2m");
        loginAs("13800000091", "qa7x9k2m");
    }

    @After
    public void tearDown() {
        // Stops the backend this test's setUp started, so the next test's setUp starts its own.
        server.stop();
    }

    /** Picks entry index of the ChooseDialog the view opens. */
    private static void choose(Activity a, int viewId, int index) {
        // The filter view opens a ChooseDialog; its entries are the children of choose_list_ll in
        // display order, and idle lets the choice's effects run before the caller asserts.
        click(a, viewId);
        LinearLayout entries = dialog().findViewById(R.id.choose_list_ll);
        entries.getChildAt(index).performClick();
        idle();
    }

    /** A finger drags the list's content up by 400 px and lets go. */
    private static void pullUp(View view) {
        // Every event shares the down time t, and event times rise: the eight moves from y 450 to
        // 100 are stamped t+50 to t+400 (500 − y), and the up comes at t+600. The finger goes from
        // y 500 to 100, which is the 400 px drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        for (int y = 450; y >= 100; y -= 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void recordsTabFiltersPagesAndOpensTheDetail() {
        // Phones are 13900000100 to 13900000121, 22 valid numbers; adding the short "12345" gives
        // 23 records, of which only that one fails, so a page of 20 is followed by 3 more.
        String[] phones = new String[22];
        for (int i = 0; i < phones.length; i++) phones[i] = String.format("139000001%02d", i);
        sendByApi(phones);
        sendByApi("12345");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.main_tab_record_ll);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitFor("the records", () -> "共23条".equals(text(main, R.id.tvCount)));
        assertEquals(20, list.getAdapter().getItemCount());
        // row lays the list out; the returned row is unused, but the refresh layout then has
        // measured content for the drag.
        row(list, 0);
        pullUp(main.findViewById(R.id.refreshLayout));
        // waitTicking instead of waitFor, because loading the next page after the drag needs the
        // main looper's clock to advance.
        waitTicking("the second page", () -> list.getAdapter().getItemCount() == 23);

        // Entry 2 of the status filter selects failed records; of the 23, only "12345" is one.
        choose(main, R.id.tvState, 2);
        assertEquals("发送失败", text(main, R.id.tvState));
        waitFor("the failed one", () -> "共1条".equals(text(main, R.id.tvCount)));
        choose(main, R.id.tvDate, 1);
        assertEquals("近7天", text(main, R.id.tvDate));
        // The label and the adapter are both checked so the row clicked next comes from the
        // filtered list of 1, not from the 23 loaded before.
        waitFor("the failed one in 7 days", () -> "共1条".equals(text(main, R.id.tvCount)) && list.getAdapter().getItemCount() == 1);

        // the failed record: dial, resend
        clickInRow(list, 0, 0);
        // clickInRow with id 0 clicks the row view itself, which starts the detail screen that
        // follow returns.
        SmsRecordDetailActivity detail = (SmsRecordDetailActivity) follow(main);
        assertEquals("发送失败", text(detail, R.id.tvStatus));
        assertEquals("号码格式错误", text(detail, R.id.tvStatusInfo));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.sms_record_resend_btn).getVisibility());
        Application app = ApplicationProvider.getApplicationContext();
        // The permission is granted before the phone is tapped, so the tap can start the
        // ACTION_CALL intent checked next.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        click(detail, R.id.tvPhone);
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:12345", call.getDataString());
        click(detail, R.id.sms_record_resend_btn);
        assertEquals("确认(1)", ((TextView) dialog().findViewById(R.id.sms_confirm_submit_btn)).getText().toString());
        clickInDialog(R.id.sms_confirm_submit_btn);
        waitFor("the resend", detail::isFinishing);
        // The resend to "12345" fails again, so the newest record on the server (serverRecords
        // lists newest first) has status "fail".
        assertEquals("fail", serverRecords(null).get(0).getStatus());
    }

    @Test
    public void sendAgainWithAnotherTemplateAndNewShelfNumber() {
        // Creating this template makes two in the template list, so row 1 of the manage screen is
        // this one; its content holds the ${goodsNumber} placeholder.
        SmsTempItem t = new SmsTempItem("新模板", "快递驿站", "请凭${goodsNumber}到驿站取件", 0L, "", "", "", 0, 0, 0L, 0);
        NetManager.get().editTemplate(new EditTemplateRequest("create", t)).blockingFirst();
        sendByApi("13900000201");
        MessageRecord record = serverRecords(null).get(0);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SmsRecordDetailActivity.class);
        intent.putExtra(SmsRecordDetailActivity.MESSAGE_RECORD, record);
        // Built directly from an intent carrying the record, without going through MainActivity.
        SmsRecordDetailActivity detail = org.robolectric.Robolectric.buildActivity(SmsRecordDetailActivity.class, intent).setup().get();
        assertEquals("发送成功", text(detail, R.id.tvStatus));
        // The phone shows in groups of 3, 4 and 4 digits.
        assertEquals("139 0000 0201", text(detail, R.id.tvPhone));

        click(detail, R.id.btnSendMessage);
        Dialog confirm = dialog();
        clickIn(confirm, R.id.sms_confirm_change_template_select_tv);
        Activity manage = follow(detail);
        RecyclerView templates = manage.findViewById(R.id.template_manage_recycler_view);
        waitFor("the templates", () -> templates.getAdapter().getItemCount() == 2);
        // Row 1 is the template created above; returnResult then delivers the manage screen's
        // result to the detail screen's onActivityResult.
        clickInRow(templates, 1, R.id.item_temp_manage_view);
        returnResult(detail, manage);
        assertEquals("新模板(20字)", textIn(confirm, R.id.sms_confirm_change_template_select_tv));
        // The count in brackets is 1, the single record being sent again.
        assertEquals("新增包裹编号(1)", textIn(confirm, R.id.sms_confirm_new_number_title_tv));

        clickIn(confirm, R.id.sms_confirm_new_number_check_tv);
        SmsResendNumberActivity numbers = (SmsResendNumberActivity) follow(detail);
        assertEquals("共 1 条", text(numbers, R.id.sms_resend_submit_count_tv));
        click(numbers, R.id.sms_resend_submit_btn);
        returnResult(detail, numbers);
        clickIn(confirm, R.id.sms_confirm_submit_btn);
        waitFor("the send", detail::isFinishing);

        // The original send plus the new one makes 2; index 0 is the new one, newest first.
        List<MessageRecord> records = serverRecords(null);
        assertEquals(2, records.size());
        assertEquals("新模板", records.get(0).getTemplateName());
        assertEquals("0", records.get(0).getShelfNumber());
        // The new shelf number 0 has replaced the ${goodsNumber} placeholder in the sent content;
        // the message argument shows the content when it does not match.
        assertTrue(records.get(0).getContent(), records.get(0).getContent().contains("请凭0到驿站取件"));
    }

    @Test
    public void searchFindsANumber() {
        // Two of the three sends go to 13900000301 and only those match "0301", so the list holds
        // one header plus 2 records, 3 items in all.
        sendByApi("13900000301", "13900000302", "13900000301");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.home_search_sms_ll);
        SmsSearchActivity search = (SmsSearchActivity) follow(main);
        type(search, R.id.etSearch, "0301");
        click(search, R.id.tvSearch);
        RecyclerView list = search.findViewById(R.id.recyclerView);
        waitFor("the results", () -> list.getAdapter().getItemCount() == 3);
        // The header row may be the TextView itself or a group whose first child is one; the loop
        // ticks the clock until its text shows 2 results.
        waitTicking("the header", () -> {
            View header = row(list, 0);
            TextView text = header instanceof TextView ? (TextView) header : (TextView) ((android.view.ViewGroup) header).getChildAt(0);
            return "共2个查询结果".equals(text.getText().toString());
        });
        // Row 1 is the first record after the header.
        clickInRow(list, 1, 0);
        SmsRecordDetailActivity detail = (SmsRecordDetailActivity) follow(search);
        assertEquals("139 0000 0301", text(detail, R.id.tvPhone));
    }
}
