/*
 * Drives the SMS send screen under Robolectric against a backend started fresh before each test,
 * then checks both the screen and the records and balance that the backend reports. setUp gives
 * the account a balance of 100 and registers and logs in a fixed account. The tests cover four
 * flows. The first covers shelf-code numbering, phone entry with duplicate marking, row editing
 * and deleting, restoring the list and confirming a send. The others cover the recharge prompt
 * once the balance is spent, voice input with its permission request and 60-second idle stop, and
 * hold-to-talk inside the edit dialog. The spoken text comes from the speech.text system property,
 * which tearDown clears before stopping the server.
 */
package com.bratator.courier.ui.sms.send;

import static com.bratator.courier.ui.base.AppScreens.*;
import static com.bratator.courier.ui.sms.SmsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.bean.response.MessageRecord;
import com.bratator.courier.ui.main.MainActivity;
import com.bratator.courier.ui.recharge.list.RechargeActivity;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sending SMS from Home: template, typed/voice numbers, shelf codes, edit, send; against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmsSendActivityTest {
    /**
     * Registered anew in every setUp, because each test runs against its own freshly started
     * backend. The password mixes letters and digits, as new passwords must.
     */
    private static final String MOBILE = "13800000061";
    private static final String PASSWORD = "qa7x9k2m";

    /**
     * Started in setUp and stopped in tearDown, so balance and records start from the seeded state
     * in every test.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The tests rely on this 100: the first one ends at 98 after two texts, and the recharge
        // test spends exactly 100 before sending.
        System.setProperty("backend.app.initialBalance", "100");
        server = startBackend();
        // Cleared as soon as the server is up, so the property does not stay set for later tests
        // in the same JVM.
        System.clearProperty("backend.app.initialBalance");
        register(MOBILE, PASSWORD);
        loginAs(MOBILE, PASSWORD);
    }

    @After
    public void tearDown() {
        // Set only by the voice tests; clearing it keeps a spoken result from reaching the next
        // test.
        System.clearProperty("speech.text");
        server.stop();
    }

    /** Opens Send from Home (Main's first tab). */
    private static SmsSendActivity openSend() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.home_send_sms_rl);
        // The cast fails with ClassCastException if the click led to any screen other than Send.
        return (SmsSendActivity) follow(main);
    }

    /** Taps the guide overlay (the last view put on the window). */
    private static boolean tapGuide(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // Views added to the window later sit last among the decor's children and draw on top, so
        // the last child is the newest overlay.
        View top = decor.getChildAt(decor.getChildCount() - 1);
        // The overlay is recognised only by its class's package prefix. Returning false when none
        // is showing lets a test assert that the guide is gone.
        if (!top.getClass().getName().startsWith("com.binioter")) return false;
        top.performClick();
        // The guide handles the click through the main looper, so it must run before the next
        // check or the next tap.
        idle();
        return true;
    }

    /** Chooses the template at position in SmsTempManageActivity (choose mode) and hands it back. */
    private static void chooseTemplate(SmsSendActivity send, int position) {
        click(send, R.id.smsChooseTemplateTv);
        Activity manage = follow(send);
        // The manage screen must be in choose mode, set by this extra, for a row tap to hand a
        // template back.
        assertTrue(manage.getIntent().getBooleanExtra("template_choose", false));
        RecyclerView list = manage.findViewById(R.id.template_manage_recycler_view);
        // The template list loads from the backend asynchronously, so the requested row may not
        // exist yet.
        waitFor("the templates", () -> list.getAdapter().getItemCount() > position);
        clickInRow(list, position, R.id.item_temp_manage_view);
        // Delivers the manage screen's result to Send, which is how the chosen template reaches
        // it.
        returnResult(send, manage);
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    private static String rowText(Activity a, int position, int id) {
        return ((TextView) row(list(a), position).findViewById(id)).getText().toString();
    }

    /**
     * position is the key's index in the soft-keyboard list of the dialog that opened when a code
     * part was tapped.
     */
    private static void pick(int position) {
        RecyclerView keys = dialog().findViewById(R.id.keyboard_recycler_view);
        clickInRow(keys, position, 0);
    }

    @Test
    public void sendWithShelfCodesEditAndConfirm() {
        SmsSendActivity send = openSend();
        idle();
        // first use: two guide screens, then the screen works; no template is default yet
        assertTrue(tapGuide(send));
        assertTrue(tapGuide(send));
        // The new account has no default template, so Send reports that none is chosen until
        // chooseTemplate picks one.
        waitForToast("暂未选择短信模板");
        chooseTemplate(send, 0);
        // The phone input row only becomes visible once a template is chosen.
        assertEquals(View.VISIBLE, send.findViewById(R.id.smsNumberRl).getVisibility());

        // shelf code B5-1: parts 01 and 03 from the soft keyboard, 02 and 04 typed
        click(send, R.id.sms_code_01_tv);
        // Key 2 gives the letter B. Index 0 of the letter list is the "none" entry, as
        // UtilRulesTest shows.
        pick(2);
        type(send, R.id.sms_code_02_et, "05");
        click(send, R.id.sms_code_03_tv);
        pick(1);
        type(send, R.id.sms_code_04_et, "007");
        // Leading zeros are stripped from the counter part: "007" becomes "7".
        assertEquals("7", text(send, R.id.sms_code_04_et));
        type(send, R.id.sms_code_04_et, "1");
        // The assertion message is the actual title, so a failure shows what was built. The parts
        // join as B + 5 + - + 1, giving B5-1.
        assertTrue(text(send, R.id.smsInputPhoneTitleTv), text(send, R.id.smsInputPhoneTitleTv).startsWith("编号：B5-1"));

        type(send, R.id.sms_edit_input_phone_et, "13900000011");
        // An accepted phone clears the input, and the counter part advances from 1 to 2 for the
        // next row.
        assertEquals("", text(send, R.id.sms_edit_input_phone_et));
        assertEquals("2", text(send, R.id.sms_code_04_et));
        // A number starting with 12 is refused with a toast and adds no row.
        type(send, R.id.sms_edit_input_phone_et, "12345678901");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(send, R.id.sms_edit_input_phone_et, "13900000012");
        type(send, R.id.sms_edit_input_phone_et, "13900000011");
        // A repeated phone is still added, with a warning toast, as the count of 3 below confirms.
        assertEquals("当前手机号码录入重复", ShadowToast.getTextOfLatestToast());
        // The rows run newest first: row 0 is B5-3 (…011 again), row 1 is B5-2 (…012) and row 2 is
        // B5-1 (…011). Rows 0 and 2 share a phone, so both carry the repeat marker.
        assertEquals(3, list(send).getAdapter().getItemCount());
        assertEquals("B5-3", rowText(send, 0, R.id.sms_send_number_tv));
        assertEquals(View.VISIBLE, row(list(send), 0).findViewById(R.id.sms_send_repeat_tv).getVisibility());
        assertEquals(View.VISIBLE, row(list(send), 2).findViewById(R.id.sms_send_repeat_tv).getVisibility());

        // edit the middle row to B5-7 and continue numbering: the row after it becomes B5-8
        clickInRow(list(send), 1, R.id.sms_send_edit_iv);
        ((TextView) dialog().findViewById(R.id.sms_code_04_et)).setText("007");
        assertEquals("7", ((TextView) dialog().findViewById(R.id.sms_code_04_et)).getText().toString());
        clickInDialog(R.id.sms_edit_input_submit_btn);
        // Renumbering continues from the edited row. Row 1 becomes 7, the newer row 0 becomes 8,
        // the main counter moves on to 9, and the older row 2 stays B5-1.
        assertEquals("B5-8", rowText(send, 0, R.id.sms_send_number_tv));
        assertEquals("B5-7", rowText(send, 1, R.id.sms_send_number_tv));
        assertEquals("B5-1", rowText(send, 2, R.id.sms_send_number_tv));
        assertEquals("9", text(send, R.id.sms_code_04_et));

        // delete the repeated phone
        clickInRow(list(send), 0, R.id.sms_send_delete_iv);
        // Confirms the delete alert; without this tap the row stays.
        alertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list(send).getAdapter().getItemCount());
        // After the duplicate is deleted, …011 appears only once, so the remaining row's marker
        // clears. INVISIBLE keeps its layout space.
        assertEquals(View.INVISIBLE, row(list(send), 0).findViewById(R.id.sms_send_repeat_tv).getVisibility());

        // leave and come back: the list and template are still there, and no guide again
        send.finish();
        SmsSendActivity again = openSend();
        idle();
        assertFalse(tapGuide(again));
        // The saved rows come back asynchronously after the screen opens.
        waitFor("the restored list", () -> list(again).getAdapter().getItemCount() == 2);
        assertEquals("B5-7", rowText(again, 0, R.id.sms_send_number_tv));

        click(again, R.id.smsSendBtn);
        // The confirm dialog reports two selected numbers and two charged texts.
        assertEquals("选中号码：2；短信扣费：2条", ((TextView) dialog().findViewById(R.id.sms_confirm_send_title_tv)).getText().toString());
        clickInDialog(R.id.sms_confirm_submit_btn);
        waitForToast("发送成功");
        // A successful send closes the screen.
        assertTrue(again.isFinishing());

        // Records come back in sending order: first …011 as B5-1, then …012, whose content carries
        // its shelf number B5-7.
        List<MessageRecord> records = serverRecords(null);
        assertEquals(2, records.size());
        assertEquals("13900000011", records.get(0).getPhoneNumber());
        assertEquals("B5-1", records.get(0).getShelfNumber());
        assertTrue(records.get(1).getContent(), records.get(1).getContent().contains("B5-7"));
        // Two texts sent from a seeded 100 leave 100 − 2 = 98.
        assertEquals(98, serverBalance());
    }

    @Test
    public void tooSmallBalanceOffersRecharge() {
        // the account's 100 SMS are spent through the API first
        String[] phones = new String[100];
        // %08d pads i to eight digits, giving 100 distinct numbers from 13900000000 to
        // 13900000099.
        for (int i = 0; i < phones.length; i++) phones[i] = String.format("139%08d", i);
        // Spends the whole seeded balance through the API, without the UI.
        sendByApi(phones);
        assertEquals(0, serverBalance());
        // Marks the guide as seen before Send opens, so no overlay covers the screen.
        prefs().edit().putBoolean("guide", true).commit();

        SmsSendActivity send = openSend();
        waitForToast("暂未选择短信模板");
        chooseTemplate(send, 0);
        type(send, R.id.sms_edit_input_phone_et, "13900000031");
        click(send, R.id.smsSendBtn);
        clickInDialog(R.id.sms_confirm_submit_btn);
        // With no balance left, confirming the send leads to an AppCompat alert offering a
        // recharge instead of sending.
        waitFor("the recharge prompt", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        alertButton(DialogInterface.BUTTON_POSITIVE);
        // The alert's positive button opens the recharge screen.
        assertEquals(RechargeActivity.class.getName(), nextStarted(send).getComponent().getClassName());
        // Still only the 100 API records: nothing was sent from the screen.
        assertEquals(100, serverRecords(null).size());
    }

    @Test
    public void voiceInputAddsTheSpokenNumberAndStopsWhenIdle() {
        prefs().edit().putBoolean("guide", true).commit();
        // The text that the recognizer returns in this run. The row later shows the digits grouped
        // 3-4-4.
        System.setProperty("speech.text", "号码是139 0000 0041");
        SmsSendActivity send = openSend();
        waitForToast("暂未选择短信模板");
        View line = send.findViewById(R.id.sms_edit_input_voice_line);
        // Resets the flag so the later check sees only redraws caused by the voice session.
        shadowOf(line).clearWasInvalidated();

        // without the microphone permission it is asked for; once granted, one tap starts
        click(send, R.id.sms_edit_input_voice_iv);
        // The first tap without RECORD_AUDIO only requests it; the voice panel stays hidden.
        assertTrue(shadowOf(send).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.RECORD_AUDIO));
        assertEquals(View.GONE, send.findViewById(R.id.sms_edit_input_voice_ll).getVisibility());
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, a single tap starts listening and shows the panel.
        click(send, R.id.sms_edit_input_voice_iv);
        assertEquals(View.VISIBLE, send.findViewById(R.id.sms_edit_input_voice_ll).getVisibility());
        waitFor("the spoken number", () -> list(send).getAdapter().getItemCount() == 1);
        assertEquals("139 0000 0041", rowText(send, 0, R.id.sms_send_phone_tv));
        // The volume line is redrawn while listening.
        assertTrue("the volume line moved", shadowOf(line).wasInvalidated());

        // 60 s without another result end the session (still listening at 55 s, stopped by 61 s)
        View voice = send.findViewById(R.id.sms_edit_input_voice_ll);
        // Advances the main looper's clock one second per step, checking the panel before each
        // step, through 55 s.
        for (int i = 0; i < 55; i++) {
            assertEquals("after " + i + " s", View.VISIBLE, voice.getVisibility());
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        // Six more seconds reach 61 s without a new result, which ends the session and brings back
        // the microphone button.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, voice.getVisibility());
        assertEquals(View.VISIBLE, send.findViewById(R.id.sms_edit_input_voice_iv).getVisibility());
    }
    @Test
    public void holdToTalkInTheEditDialogFillsThePhone() throws Exception {
        prefs().edit().putBoolean("guide", true).commit();
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.setProperty("speech.text", "13900000052");
        SmsSendActivity send = openSend();
        waitForToast("暂未选择短信模板");
        // The typed phone becomes row 0, whose edit icon opens the edit dialog.
        type(send, R.id.sms_edit_input_phone_et, "13900000051");
        clickInRow(list(send), 0, R.id.sms_send_edit_iv);
        Dialog edit = dialog();

        View talk = edit.findViewById(R.id.sms_edit_input_voice_ll);
        // Both events share the down time t, so the view treats them as one press-and-release
        // gesture.
        long t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holds the press for 600 ms of real time and runs what the press posted before releasing.
        Thread.sleep(600);
        idle();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 10, 10, 0));
        Dialog loading = ShadowDialog.getLatestDialog();
        // Releasing shows a loading dialog with a recognising message until the result arrives.
        assertEquals("识别中", textIn(loading, R.id.square_tv));
        // The recognised phone fills the dialog's field ungrouped, and the loading dialog is
        // dismissed once it does.
        waitFor("the spoken phone", () -> "13900000052".equals(textIn(edit, R.id.sms_edit_input_phone_et)));
        assertFalse(loading.isShowing());
        clickIn(edit, R.id.sms_edit_input_submit_btn);
        // After submit, the row shows the new phone grouped 3-4-4, replacing …051.
        assertEquals("139 0000 0052", rowText(send, 0, R.id.sms_send_phone_tv));
    }
}
