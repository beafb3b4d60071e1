/*
 * Tests the sent-message records, customers' replies and parcel tracking as the logged-in demo
 * account, with a backend started for each test. sendTo posts messages through TmplService and
 * PhoneService directly, without the send screen. It polls AtomicReference holders that the HTTP
 * callbacks fill. Screens are opened through CourierScreens.fromHome, and replies and tracking
 * data are injected with simulate. The barcode test writes a PNG label and points
 * PictureCamera.PICTURE_PROPERTY at it. tearDown clears that property for every test.
 */
package com.bratator.courier.ui;

import static com.bratator.courier.ui.CourierScreens.awaitToast;
import static com.bratator.courier.ui.CourierScreens.confirm;
import static com.bratator.courier.ui.CourierScreens.contextMenu;
import static com.bratator.courier.ui.CourierScreens.fromHome;
import static com.bratator.courier.ui.CourierScreens.simulate;
import static com.bratator.courier.ui.LegacyScreens.login;
import static com.bratator.courier.ui.LegacyScreens.next;
import static com.bratator.courier.ui.LegacyScreens.text;
import static com.bratator.courier.ui.LegacyScreens.type;
import static com.bratator.courier.ui.LegacyScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.domain.TmplInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.engine.TmplService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.testing.TestBackend;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.ixvoro.android.zview.camera.PictureCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sent records, customers' replies and parcel tracking. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class LegacyRecordsTest {
    /**
     * Held so that tearDown can stop the backend started for this test.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // Logs in first, because sendTo and every screen read the stored token.
        login();
    }

    @After
    public void tearDown() {
        // Cleared after every test, so the label path set by the barcode test does not reach a
        // later test.
        System.clearProperty(PictureCamera.PICTURE_PROPERTY);
        server.stop();
    }

    /** Sends the pickup notice of the first template to the numbers, as the send screen does. */
    private static void sendTo(String... phones) {
        Context context = RuntimeEnvironment.getApplication();
        // Reads the token stored by the login in setUp; without that login there is no account to
        // read.
        String token = new UserAccountUtil(context).GetUserInfo().getToken();
        // Callbacks fill AtomicReference holders, and waitFor polls those holders while it pumps
        // the main looper.
        AtomicReference<String> tmplId = new AtomicReference<>();
        Map<String, String> list = new HashMap<>();
        list.put("accesstoken", token);
        list.put("templatesVersion", "0");
        new TmplService(context).getPagedListByPage(list, new HttpUtil() {
            @Override
            public <T> void doHttpResult(T t, Map<String, String> map) {
                tmplId.set(((List<TmplInfo>) t).get(0).getId());
            }

            @Override
            public <T> void doHttpFailResult(T t) {
            }
        });
        waitFor("templates", () -> tmplId.get() != null);
        List<PhoneInfo> infos = new ArrayList<>();
        for (int i = 0; i < phones.length; i++) {
            // The delivery number is made from "A", "1", "-" and the 1-based position. The twelfth
            // number (i = 11) gets "A1-12", which is checked later on the failed record.
            infos.add(new PhoneInfo(null, phones[i], "A", "1", "-", String.valueOf(i + 1), tmplId.get()));
        }
        Map<String, String> send = new HashMap<>();
        send.put("accesstoken", token);
        // The message string from CommonUtil is wrapped in braces before it is posted under mes.
        send.put("mes", "{" + CommonUtil.getSendMsgStr(tmplId.get(), infos) + "}");
        AtomicReference<String> money = new AtomicReference<>();
        new PhoneService(context).sendPhoneByTmplID(send, new HttpUtil() {
            @Override
            public <T> void doHttpResult(T t, Map<String, String> map) {
                // The money value in the extra map marks that the send finished, and it also ends
                // the wait.
                money.set(map.get("money"));
            }

            @Override
            public <T> void doHttpFailResult(T t) {
            }
        });
        waitFor("sent", () -> money.get() != null);
    }

    /**
     * Reads a TextView from the activity's whole window, not from one row.
     */
    private static String root(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void recordsAreFilteredPagedResentAndShown() {
        String[] phones = new String[12];
        // %02d pads i, so i = 5 gives 13800000005; eleven numbers from ...00 to ...10.
        for (int i = 0; i < 11; i++) phones[i] = String.format("138000000%02d", i);
        // The twelfth number is the one that the failed-status search later finds.
        phones[11] = "10000000000";
        sendTo(phones);

        MsgActivity records = fromHome(R.id.ll_home_checkmsg, MsgActivity.class);
        ListView list = records.findViewById(R.id.lv_msglist_message);
        waitFor("records", () -> "共12条".equals(root(records, R.id.tv_msglist_count)));
        // The total label counts 12 records, but the first page holds 10; the adapter adds 2
        // entries that are not records.
        assertEquals(10 + 2, list.getAdapter().getCount());
        records.onLoad();
        // After the next page, all 12 records plus the same 2 extra entries are in the adapter.
        waitFor("next page", () -> list.getAdapter().getCount() == 12 + 2);

        // by number, then the failed ones
        type(records, R.id.et_msglist_phone, "00005");
        // "00005" occurs only in 13800000005 among the twelve numbers, hence one result.
        records.findViewById(R.id.btn_msglist_search).performClick();
        waitFor("by number", () -> "共1条".equals(root(records, R.id.tv_msglist_count)));
        // Clears the number filter so that it does not narrow the searches that follow.
        type(records, R.id.et_msglist_phone, "");
        // sent today: none last month
        ((Spinner) records.findViewById(R.id.s_msg_date)).setSelection(4);
        // Idles so that the spinner's selection callback runs before the search reads the filter.
        shadowOf(Looper.getMainLooper()).idle();
        records.findViewById(R.id.btn_msglist_search).performClick();
        waitFor("last month", () -> "共0条".equals(root(records, R.id.tv_msglist_count)));
        assertEquals(View.VISIBLE, records.findViewById(R.id.ll_noResult).getVisibility());
        assertEquals("很抱歉，没有找到相关的结果。", root(records, R.id.Tv_noResult));
        ((Spinner) records.findViewById(R.id.s_msg_date)).setSelection(0);
        ((Spinner) records.findViewById(R.id.s_msg_status)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        records.findViewById(R.id.btn_msglist_search).performClick();
        // Waits for the failed number, not for the count, because the count label could still show
        // an earlier search.
        waitFor("failed", () -> "10000000000".equals(firstPhone(list)));
        assertEquals("共1条", root(records, R.id.tv_msglist_count));
        // Position 1 is the first record; position 0 is one of the two extra entries.
        View failed = list.getAdapter().getView(1, null, list);
        assertEquals("A1-12", text(failed, R.id.tv_msgitem_deliveryno));

        failed.findViewById(R.id.ll_msg_item_layout).performClick();
        MsgInfoActivity info = Robolectric.buildActivity(MsgInfoActivity.class, next(records, MsgInfoActivity.class)).setup().get();
        assertEquals("10000000000", root(info, R.id.tv_msginfo_phone));
        assertEquals("【中通快递】您的快递已到，取件码A1-12，请及时领取。", root(info, R.id.tv_msginfo_content));

        // resent to the corrected number: it is sent this time (待接收)
        failed.findViewById(R.id.ll_msg_item_layout).performLongClick();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        findEdit(edit).setText("13800000099");
        confirm();
        awaitToast("重发成功！");
        ((Spinner) records.findViewById(R.id.s_msg_status)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // "00099" matches only the corrected number, so the first row is the resent record.
        type(records, R.id.et_msglist_phone, "00099");
        records.findViewById(R.id.btn_msglist_search).performClick();
        waitFor("resent", () -> "13800000099".equals(firstPhone(list)));
    }

    private static String firstPhone(ListView list) {
        // Fewer than 3 entries means no record beyond the 2 extra ones, so null keeps the wait
        // going.
        if (list.getAdapter().getCount() < 3) return null;
        return text(list.getAdapter().getView(1, null, list), R.id.tv_msgitem_phone);
    }

    private static EditText findEdit(AlertDialog dialog) {
        return findEdit(dialog.getWindow().getDecorView());
    }

    /**
     * Searches depth-first and returns the first EditText found, or null if there is none.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void replyIsReadAnsweredCalledBackAndDeleted() throws Exception {
        sendTo("13800000001");
        simulate(server, "reply", "phone", "13800000001", "content", "明天再来取");

        UserReplyActivity replies = fromHome(R.id.ll_home_userreply, UserReplyActivity.class);
        ListView list = replies.findViewById(R.id.lv_userreplylist);
        // One reply plus the 2 entries that the list always has.
        waitFor("replies", () -> list.getAdapter().getCount() == 1 + 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("13800000001", text(row, R.id.tv_replyitem_phone));
        row.findViewById(R.id.replay_layout).performClick();
        UserReplyInfoActivity talk = Robolectric.buildActivity(UserReplyInfoActivity.class,
                next(replies, UserReplyInfoActivity.class)).setup().get();
        ListView lines = talk.findViewById(R.id.lv_userreplyinfo);
        // The adapter may still be null before the conversation loads, so that is checked first.
        waitFor("conversation", () -> lines.getAdapter() != null && lines.getAdapter().getCount() >= 1);

        type(talk, R.id.et_sendMsg, "好的，明天见");
        talk.findViewById(R.id.tv_send).performClick();
        awaitToast("发送成功！");
        // An empty field after sending shows that the screen cleared the input once the send was
        // confirmed.
        assertEquals("", root(talk, R.id.et_sendMsg));

        // calling back over the network phone needs the phone verified first
        talk.findViewById(R.id.tv_callPhone).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.tv_fddPhone).performClick();
        Intent verify = next(talk, PhoneVerifyActivity.class);
        // The verify screen is opened with isGoBack set, so that it returns to the conversation
        // afterwards.
        assertTrue(verify.getBooleanExtra("isGoBack", false));

        contextMenu(replies, list, 1, R.id.del_menu_item);
        // Back to just the 2 extra entries once the only reply has been deleted.
        waitFor("deleted", () -> list.getAdapter().getCount() == 2);
        replies.onRefresh();
        // With no replies left, a refresh is reported with a toast instead of a list.
        awaitToast("没有用户回复");
    }

    @Test
    public void parcelIsTrackedByTypedNumber() throws Exception {
        // Tracking data for the number is injected before the search, so the first query already
        // finds it.
        simulate(server, "track", "nu", "YT1234567890", "context", "快件已到达驿站");
        DeliveryActivity track = fromHome(R.id.ll_home_delivery, DeliveryActivity.class);
        type(track, R.id.et_delivery_no, "YT1234567890");
        track.findViewById(R.id.btn_deliveryinfo_search).performClick();
        ListView steps = track.findViewById(R.id.lv_deliverylist);
        waitFor("tracking", () -> steps.getAdapter().getCount() >= 1);
    }

    @Test
    @Config(shadows = PictureCamera.class)
    public void scannedBarcodeFillsTheTrackingNumber() throws Exception {
        // The shadow camera reads the image to show from this property, so it must be set before
        // the preview starts.
        System.setProperty(PictureCamera.PICTURE_PROPERTY, barcodeLabel("YT1234567890").getPath());
        CourierScreens.backCamera();
        DeliveryActivity track = fromHome(R.id.ll_home_delivery, DeliveryActivity.class);
        track.findViewById(R.id.iv_scan).performClick();
        Intent toScan = next(track, ScanPreviewActivity.class);
        ScanPreviewActivity scan = Robolectric.buildActivity(ScanPreviewActivity.class, toScan).setup().get();
        CourierScreens.showPreview(scan.findViewById(R.id.sp_scan_preview));
        // The scan screen finishes itself once it has read a number, so waiting for it to finish
        // is waiting for the scan.
        waitFor("scanned number", scan::isFinishing);
        // Passes the scan result back to the tracking screen by hand, because the two activities
        // were built separately.
        shadowOf(track).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("YT1234567890", root(track, R.id.et_delivery_no));
    }

    /** A portrait parcel label with the tracking number's Code 128 barcode across its top. */
    private static File barcodeLabel(String number) throws Exception {
        // The barcode is encoded as a 440 × 100 matrix that is drawn into a 480 × 640 portrait
        // image.
        BitMatrix bars = new Code128Writer().encode(number, BarcodeFormat.CODE_128, 440, 100);
        BufferedImage image = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Shifts the bars 20 px right and 10 px down, which leaves 20 px on each side,
                // since 20 + 440 + 20 = 480.
                int bx = x - 20, by = y - 10;
                // Pixels outside the matrix stay white, which keeps every lookup within the matrix
                // bounds.
                boolean black = bx >= 0 && by >= 0 && bx < bars.getWidth() && by < bars.getHeight() && bars.get(bx, by);
                image.setRGB(x, y, black ? 0x000000 : 0xffffff);
            }
        }
        File file = File.createTempFile("parcel", ".png");
        // The file is removed when the JVM exits, and the label stays readable for as long as the
        // test runs.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }
}
