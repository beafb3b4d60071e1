/*
 * Robolectric tests that drive the send screen against the test backend, which is started anew for
 * each test. Each test logs in, opens the screen from Home with pickup-code parts "5" and "8", and
 * then adds numbers by typing them, by dictation (the speech.text property supplies the words) or
 * by scanning a label picture. Results are read back through fresh PhoneService objects, MyApp's
 * repeat set, toasts and the screen's counters. setUp runs the backend, speaker() and login() in
 * that order. tearDown clears both system properties that tests may set and stops the server.
 */
package com.bratator.courier.ui;

import static com.bratator.courier.ui.CourierScreens.awaitToast;
import static com.bratator.courier.ui.CourierScreens.chooseTemplate;
import static com.bratator.courier.ui.CourierScreens.confirm;
import static com.bratator.courier.ui.CourierScreens.contextMenu;
import static com.bratator.courier.ui.LegacyScreens.login;
import static com.bratator.courier.ui.LegacyScreens.next;
import static com.bratator.courier.ui.LegacyScreens.text;
import static com.bratator.courier.ui.LegacyScreens.type;
import static com.bratator.courier.ui.LegacyScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.testing.TestBackend;
import com.ixvoro.android.zview.camera.PictureCamera;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The send screen: numbers typed or dictated, pickup codes, duplicates, save, send, send all. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class SendMsgActivityTest {
    /**
     * The backend for the current test; tearDown stops it.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        CourierScreens.speaker();
        login();
    }

    @After
    public void tearDown() {
        // Clearing these here runs even after a failed test, so a dictated text or picture path
        // cannot carry over into the next test.
        System.clearProperty("speech.text");
        System.clearProperty(PictureCamera.PICTURE_PROPERTY);
        server.stop();
    }

    /**
     * Enters the two pickup-code parts every test starts from. "5" is copied into every new row;
     * "8" is the code the next row gets, and it then counts up.
     */
    private SendMsgActivity open() {
        SendMsgActivity send = CourierScreens.fromHome(R.id.ll_home_sendmsg, SendMsgActivity.class);
        type(send, R.id.et_sendmsglist_noone, "5");
        type(send, R.id.et_sendmsglist_notwo, "8");
        return send;
    }

    /**
     * Reads through the decor view, so the id is looked up in the whole window rather than in one
     * part of the screen.
     */
    private static String root(SendMsgActivity send, int id) {
        return text(send.getWindow().getDecorView(), id);
    }

    /**
     * Rows take the next-code field and advance it: 13812345678 gets 8, 13912345678 gets 9 and the
     * repeat gets 10, which leaves 11 in the field.
     */
    @Test
    public void typedNumbersGetPickupCodesRepeatsAreMarkedThenSavedAndSent() {
        SendMsgActivity send = open();
        type(send, R.id.et_sendmsglist_phone, "13812345678");
        type(send, R.id.et_sendmsglist_phone, "13912345678");
        type(send, R.id.et_sendmsglist_phone, "13812345678");
        List<PhoneInfo> phones = new PhoneService(send).getAllPhones();
        assertEquals(3, phones.size());
        for (PhoneInfo p : phones) assertEquals("5", p.getNoone());
        assertEquals("9", notwo(send, "13912345678"));
        assertEquals("11", root(send, R.id.et_sendmsglist_notwo));
        assertTrue(((MyApp) send.getApplication()).getRepeatSet().contains("13812345678"));

        // the newest row (the repeat) is deleted; the rest are renumbered from 20 up, oldest first
        ListView list = send.findViewById(R.id.lv_sendmsglist_phone);
        // Position 0 is the newest row, so the list shows the newest rows first.
        contextMenu(send, list, 0, R.id.del_phone_menu_item);
        assertEquals(2, new PhoneService(send).getAllPhones().size());
        // Only one row still holds 13812345678, so that number no longer counts as a repeat.
        assertTrue(((MyApp) send.getApplication()).getRepeatSet().isEmpty());
        // The batch-edit item opens a dialog that asks for the first code to number from.
        contextMenu(send, list, 1, R.id.batch_edit_menu_item);
        AlertDialog renumber = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The field is found by walking the dialog's views because the test reads it by type, not
        // by id.
        EditText from = findEditText(renumber.getWindow().getDecorView());
        from.setText("20");
        confirm();
        assertEquals("20", notwo(send, "13812345678"));
        assertEquals("21", notwo(send, "13912345678"));
        // The next-code field continues after the renumbered rows: 20 and 21 are taken, so it
        // shows 22.
        assertEquals("22", root(send, R.id.et_sendmsglist_notwo));

        chooseTemplate(send, 1);
        send.findViewById(R.id.tv_sendmsg_save).performClick();
        confirm();
        awaitToast("保存成功！");
        // Saving takes the rows out of the pending list, so it is empty, and the current count
        // shows the 2 numbers now saved.
        assertEquals(0, new PhoneService(send).getAllPhones().size());
        assertEquals("2", root(send, R.id.tv_sendmsg_curnum));

        send.findViewById(R.id.tv_sendmsg_send).performClick();
        confirm();
        awaitToast("发送成功！");
        // Sending empties the store of saved template numbers.
        assertEquals(0, new PhoneService(send).getAllTmplPhones().size());
        // two texts at 50 each off the 100 yuan (thousandths) the server keeps
        assertEquals("99900", new UserAccountUtil(send).GetUserInfo().getBalance());
    }

    @Test
    public void dictatedNumberIsAddedAndSendAllSendsEveryTemplatesNumbers() {
        // The permission is granted up front so that tapping the microphone goes straight to
        // dictation instead of asking for access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SendMsgActivity send = open();
        System.setProperty("speech.text", "13800138001");
        send.findViewById(R.id.iv_sendmsg_voice).performClick();
        // The dictated row appears only after the click has been handled, so the test polls until
        // it exists.
        waitFor("dictated number", () -> new PhoneService(send).getAllPhones().size() == 1);
        assertEquals("13800138001", new PhoneService(send).getAllPhones().get(0).getPhone());

        chooseTemplate(send, 1);
        send.findViewById(R.id.tv_sendmsg_save).performClick();
        confirm();
        awaitToast("保存成功！");
        send.findViewById(R.id.tv_sendmsg_sendall).performClick();
        confirm();
        awaitToast("发送成功！");
        assertEquals(0, new PhoneService(send).getAllTmplPhones().size());
        // Send-all clears the numbers of every template, so the overall count drops to 0.
        assertEquals("0", root(send, R.id.tv_sendmsg_allnum));
    }

    @Test
    public void lowBalanceOffersTheChargeScreen() {
        SendMsgActivity send = open();
        UserAccountUtil account = new UserAccountUtil(send);
        UserAccountUtil.UserInfo info = account.GetUserInfo();
        // Balance and gift count are both zeroed in the locally stored account info, so the send
        // is refused without the test changing the server.
        info.setBalance("0");
        info.setGiftCount("0");
        account.saveUserInfo(info);
        type(send, R.id.et_sendmsglist_phone, "13812345678");
        chooseTemplate(send, 1);
        send.findViewById(R.id.tv_sendmsg_send).performClick();
        confirm();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The confirmed send shows a popup window with the low-balance message instead of sending.
        assertEquals("余额不足，请充值！", text(pop.getContentView(), R.id.pop_title));
        pop.getContentView().findViewById(R.id.pop_sure).performClick();
        next(send, ChargeActivity.class);
        // Nothing was sent, so the typed number is still pending.
        assertEquals(1, new PhoneService(send).getAllPhones().size());
    }

    @Test
    @Config(shadows = PictureCamera.class)
    public void scannedLabelGivesANumberWithTheNextPickupCode() throws Exception {
        // The camera shadow returns the label picture at this path, and the label carries
        // 13812345678.
        System.setProperty(PictureCamera.PICTURE_PROPERTY, CourierScreens.label("13812345678").getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CourierScreens.backCamera();
        SendMsgActivity send = open();

        // the first scan shows how to scan first
        send.findViewById(R.id.iv_sendmsg_scan).performClick();
        Intent toDemo = next(send, ScanDemoActivity.class);
        Robolectric.buildActivity(ScanDemoActivity.class, toDemo).setup();
        shadowOf(send).receiveResult(toDemo, Activity.RESULT_OK, new Intent());
        Intent toScan = next(send, PreviewActivity.class);
        // The scanner receives the current next code, "8", as the extra numTwo.
        assertEquals("8", toScan.getStringExtra("numTwo"));

        PreviewActivity scan = Robolectric.buildActivity(PreviewActivity.class, toScan).setup().get();
        // The preview is fed the label picture; the scanned number then arrives as a row.
        CourierScreens.showPreview(scan.findViewById(R.id.cv_preview));
        waitFor("scanned number", () -> new PhoneService(send).getAllPhones().size() == 1);
        scan.findViewById(R.id.btn_preview_finish).performClick();
        // The preview's finish button sets a result, which is passed back to the send screen as
        // the system would.
        shadowOf(send).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        PhoneInfo scanned = new PhoneService(send).getAllPhones().get(0);
        assertEquals("13812345678", scanned.getPhone());
        assertEquals("5", scanned.getNoone());
        assertEquals("8", scanned.getNotwo());
        // The scanned row used 8, so the field moves on to 9.
        assertEquals("9", root(send, R.id.et_sendmsglist_notwo));
        assertEquals("共1条", root(send, R.id.tv_sendmsglist_count));
    }

    /**
     * Returns the second code part of the first row holding this phone, or null if there is none.
     */
    private static String notwo(android.content.Context context, String phone) {
        // a new service each time: a service keeps the rows it has read
        for (PhoneInfo p : new PhoneService(context).getAllPhones()) if (phone.equals(p.getPhone())) return p.getNotwo();
        return null;
    }

    /**
     * Searches depth-first, parent before children in child order, and returns the first EditText
     * it finds, or null if the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
