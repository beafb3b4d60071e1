/*
 * Drives the failed-SMS resend screen opened from Home under Robolectric against a backend started
 * for each test: a custom date range picked through nested dialogs, selecting and unselecting
 * rows, editing a row's phone, a direct resend, and a resend with another template and new shelf
 * numbers. setUp gives the backend a starting balance of 100 and no review delay and logs in a
 * fresh account. After each send the test compares the screen's count with the server's balance
 * and failed records.
 */
package com.bratator.courier.ui.sms.resend;

import static com.bratator.courier.ui.base.AppScreens.*;
import static com.bratator.courier.ui.sms.SmsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.bean.request.EditTemplateRequest;
import com.bratator.courier.bean.response.MessageRecord;
import com.bratator.courier.bean.response.SmsTempItem;
import com.bratator.courier.net.NetManager;
import com.bratator.courier.ui.main.MainActivity;
import java.util.List;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;

/** Failed-SMS resend from Home: time range, selection, phone edit, direct resend and resend with another template. */
@RunWith(RobolectricTestRunner.class)
public class SmsResendActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Set only for startBackend and cleared right after, so they are not left set for later
        // tests in the same JVM.
        System.setProperty("backend.app.initialBalance", "100");
        System.setProperty("backend.app.reviewDelayMs", "0");
        server = startBackend();
        System.clearProperty("backend.app.initialBalance");
        System.clearProperty("backend.app.reviewDelayMs");
        register("13800000101", "qa7x9k2m");
        loginAs("13800000101", "qa7x9k2m");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Lays the list out through row and reads a TextView in that row; the id must name a TextView
     * there.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void resendFailedDirectlyAndWithAnotherTemplate() {
        // A second template makes two in the template list, so row 1 of the manage screen picks
        // this one.
        SmsTempItem t = new SmsTempItem("新模板", "快递驿站", "请凭${goodsNumber}到驿站取件", 0L, "", "", "", 0, 0, 0L, 0);
        NetManager.get().editTemplate(new EditTemplateRequest("create", t)).blockingFirst();
        // Of the four sends, only 13900000401 is a valid number, so three failed records result:
        // "34567", "23456" and "12345", newest first.
        sendByApi("12345", "13900000401", "23456", "34567");
        // The balance is read before any resend to serve as the baseline for the later check.
        int balance = serverBalance();

        MainActivity main = start(MainActivity.class);
        click(main, R.id.home_resend_sms_ll);
        SmsResendActivity resend = (SmsResendActivity) follow(main);
        RecyclerView list = resend.findViewById(R.id.sms_resend_recycler_view);
        waitTicking("the failed records", () -> "共3条数据".equals(text(resend, R.id.sms_resend_count_tv)));
        assertEquals(3, list.getAdapter().getItemCount());
        // All three failed records start selected, so the select-all control shows its cancel-all
        // text.
        assertEquals("取消全选", text(resend, R.id.sms_record_check_all_tv));

        // a custom range: the date picker opens on today
        click(resend, R.id.sms_resend_date_tv);
        Dialog choose = dialog();
        choose.findViewById(R.id.time_option_custom_tv).performClick();
        choose.findViewById(R.id.time_option_custom_start_tv).performClick();
        idle();
        DatePicker picker = dialog().findViewById(R.id.time_date_picker);
        DateTime now = DateTime.now();
        // DatePicker months run from 0 while Joda months run from 1, hence the − 1 here and in
        // each updateDate call.
        assertEquals(now.getMonthOfYear() - 1, picker.getMonth());
        assertEquals(now.getDayOfMonth(), picker.getDayOfMonth());
        DateTime yesterday = now.minusDays(1);
        // The range runs from yesterday to today; the picker dialog is the latest dialog, so
        // clickInDialog submits it, while choose stays open for the end date and its own submit.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthOfYear() - 1, yesterday.getDayOfMonth());
        clickInDialog(R.id.time_submit_tv);
        choose.findViewById(R.id.time_option_custom_end_tv).performClick();
        idle();
        picker.updateDate(now.getYear(), now.getMonthOfYear() - 1, now.getDayOfMonth());
        clickInDialog(R.id.time_submit_tv);
        choose.findViewById(R.id.time_submit_btn).performClick();
        idle();
        // The message argument shows the actual text if the range, written with "~" between its
        // ends, is missing.
        assertTrue(text(resend, R.id.sms_resend_date_tv), text(resend, R.id.sms_resend_date_tv).contains("~"));
        // All three failures were sent today, so the custom range still lists 3.
        waitTicking("the records of the range", () -> "共3条数据".equals(text(resend, R.id.sms_resend_count_tv)));

        // select some: unticking one clears "all"; the newest ("34567") is left out
        clickInRow(list, 0, R.id.sms_record_check_iv);
        assertEquals("全选", text(resend, R.id.sms_record_check_all_tv));
        // the oldest ("12345") gets a real phone
        clickInRow(list, 2, R.id.sms_record_edit_iv);
        ((TextView) dialog().findViewById(R.id.sms_edit_input_phone_et)).setText("13900000402");
        clickInDialog(R.id.sms_edit_input_submit_btn);
        // The edited phone shows grouped 3, 4 and 4, on row 2, the oldest record.
        assertEquals("139 0000 0402", rowText(list, 2, R.id.sms_record_phone_tv));

        click(resend, R.id.sms_record_send_tv);
        // Two rows are selected: "23456" and the edited 13900000402.
        assertEquals("确认(2)", ((TextView) dialog().findViewById(R.id.sms_confirm_submit_btn)).getText().toString());
        clickInDialog(R.id.sms_confirm_submit_btn);
        waitForToast("发送成功");
        waitTicking("the failed records left", () -> "共2条数据".equals(text(resend, R.id.sms_resend_count_tv)));
        assertEquals(balance - 1, serverBalance());
        // Of the two resent, the test expects the balance to drop by exactly 1 and the server to
        // hold 2 failed records.
        assertEquals(2, serverRecords("fail").size());

        // all, with another template: the records get new shelf numbers
        click(resend, R.id.sms_record_check_all_ll);
        // Select-all now covers both failed records still listed.
        assertEquals("取消全选", text(resend, R.id.sms_record_check_all_tv));
        click(resend, R.id.sms_record_change_template_tv);
        Dialog confirm = dialog();
        assertEquals("请选择短信模板", textIn(confirm, R.id.sms_confirm_change_template_select_tv));
        clickIn(confirm, R.id.sms_confirm_submit_btn);
        // Submitting with no template chosen only shows a toast with the prompt text and leaves
        // the dialog open for the next clicks.
        assertEquals("请选择短信模板", ShadowToast.getTextOfLatestToast());
        clickIn(confirm, R.id.sms_confirm_change_template_select_tv);
        Activity manage = follow(resend);
        RecyclerView templates = manage.findViewById(R.id.template_manage_recycler_view);
        waitFor("the templates", () -> templates.getAdapter().getItemCount() == 2);
        clickInRow(templates, 1, R.id.item_temp_manage_view);
        // The chosen template reaches the resend screen through its onActivityResult; the confirm
        // dialog then counts 2 records needing new numbers.
        returnResult(resend, manage);
        assertEquals("新增包裹编号(2)", textIn(confirm, R.id.sms_confirm_new_number_title_tv));
        clickIn(confirm, R.id.sms_confirm_new_number_check_tv);
        SmsResendNumberActivity numbers = (SmsResendNumberActivity) follow(resend);
        assertEquals("共 2 条", text(numbers, R.id.sms_resend_submit_count_tv));
        click(numbers, R.id.sms_resend_submit_btn);
        returnResult(resend, numbers);
        clickIn(confirm, R.id.sms_confirm_submit_btn);
        // Polls the server, since the resend runs asynchronously, until both failed records carry
        // the new template's name.
        waitFor("the resend with the new template", () -> {
            List<MessageRecord> failed = serverRecords("fail");
            return failed.size() == 2 && "新模板".equals(failed.get(0).getTemplateName()) && "新模板".equals(failed.get(1).getTemplateName());
        });
        for (MessageRecord r : serverRecords("fail")) {
            // The two records get shelf numbers 0 and 1, in either order, so each is checked
            // against both.
            assertTrue(r.getShelfNumber(), r.getShelfNumber().equals("0") || r.getShelfNumber().equals("1"));
        }
    }
}
