/*
 * Runs NetManager's Rx and LiveData calls against a local BackendServer. setUp starts the server,
 * points NetManager at it and registers MOBILE with the six-digit code the server prints. The
 * tests then log in and keep the user in the default shared preferences. They check login, sending
 * with charging and resending, and templates with their length limit and delayed status. LiveData
 * calls are awaited by pumping the main looper; Rx calls block with blockingFirst.
 */
package com.bratator.courier.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.test.core.app.ApplicationProvider;

import backend.AppApi;
import backend.BackendServer;

import com.bratator.courier.bean.BaseLiveResponse;
import com.bratator.courier.bean.User;
import com.bratator.courier.bean.other.SmsNumber;
import com.bratator.courier.bean.other.SmsSendItem;
import com.bratator.courier.bean.request.CreateChargeOrderRequest;
import com.bratator.courier.bean.request.DefaultTemplateRequest;
import com.bratator.courier.bean.request.EditTemplateRequest;
import com.bratator.courier.bean.request.LoginRequest;
import com.bratator.courier.bean.request.RegisterRequest;
import com.bratator.courier.bean.request.ResendSmsRequest;
import com.bratator.courier.bean.request.SmsCaptchaRequest;
import com.bratator.courier.bean.request.SmsRecordRequest;
import com.bratator.courier.bean.request.SmsSendRequest;
import com.bratator.courier.bean.response.CreateChargeOrderResponse;
import com.bratator.courier.bean.response.EditTemplateResult;
import com.bratator.courier.bean.response.LoginResponse;
import com.bratator.courier.bean.response.MessageRecord;
import com.bratator.courier.bean.response.MessageRecordResponse;
import com.bratator.courier.bean.response.SmsRealTimeStatisticsResponse;
import com.bratator.courier.bean.response.SmsTempItem;
import com.bratator.courier.common.Preference;
import com.bratator.courier.testing.TestBackend;
import com.bratator.courier.util.EncryptionKt;
import com.bratator.courier.util.JsonKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** NetManager's two services against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetManagerTest {

    private static final String MOBILE = "13900001111";
    /**
     * The MD5 of the plain password, sent as it is for both register and login.
     */
    private static final String PASSWORD = EncryptionKt.encryptMD5("a1b2c3x9");

    /**
     * How long a new template stays at status 0; the template test sleeps 50 ms longer than this.
     */
    private static final long REVIEW_MS = 300;

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Set before the server starts; tearDown clears it so it does not carry into later tests
        // in the same JVM.
        System.setProperty("backend.app.reviewDelayMs", String.valueOf(REVIEW_MS));
        server = TestBackend.start();
        Preference.setContext(ApplicationProvider.getApplicationContext());
        // Initialised only after TestBackend.start has set the URL properties.
        NetManager.instance.init(NetConst.INSTANCE.getBaseUrl());
        // Each test begins with MOBILE registered.
        register();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("backend.app.reviewDelayMs");
    }

    @Test
    public void loginGivesATokenAndAWrongPasswordIsRefused() {
        LoginResponse refused = NetManager.get().login(new LoginRequest(MOBILE, EncryptionKt.encryptMD5("wrong1x9"))).blockingFirst();
        // A refusal has status 0 and the error message asserted here; a success has status 1 and
        // carries the user's mobile and a token.
        assertEquals(0, refused.getStatus());
        assertEquals("密码错误", refused.getErrorMsg());

        LoginResponse ok = NetManager.get().login(new LoginRequest(MOBILE, PASSWORD)).blockingFirst();
        assertEquals(1, ok.getStatus());
        assertEquals(MOBILE, ok.getResult().getMobile());
        assertTrue(ok.getResult().getToken().length() > 0);
    }

    @Test
    public void sentSmsComeBackAsRecords() throws Exception {
        login();
        SmsSendItem good = item("13800000001", "A1");
        SmsSendItem bad = item("1380000", "A2");
        // a new account has no SMS: the send is refused until a charge order is paid
        BaseLiveResponse<String> refused = NetManager.get().sendSms(new SmsSendRequest(Arrays.asList(good, bad))).blockingFirst();
        assertEquals(30005, refused.getErrorCode());

        CreateChargeOrderRequest order = new CreateChargeOrderRequest();
        order.setBundleId(1);
        order.setPayWay("ALIONLINE");
        // The order is created through the LiveData API and then paid on the server side with
        // AppApi.payOrder, which must return true.
        CreateChargeOrderResponse created = await(NetManager.liveData.createChargeOrder(order)).getResult();
        assertTrue(AppApi.payOrder(created.getOrderId()));
        // The balance after paying, used as the base for the charge checks below.
        int before = await(NetManager.getLiveData().accountRemains()).getResult();

        BaseLiveResponse<String> sent = NetManager.get().sendSms(new SmsSendRequest(Arrays.asList(good, bad))).blockingFirst();
        assertEquals(1, sent.getStatus());

        SmsRecordRequest all = new SmsRecordRequest();
        all.setPageIndex(1);
        MessageRecordResponse records = await(NetManager.liveData.getSmsRecord(all)).getResult();
        // The unfiltered first page holds both records, the good one and the bad one.
        assertEquals(2, records.getItemCount());
        SmsRecordRequest failed = new SmsRecordRequest();
        // Filtering by "fail" leaves only the seven-digit number, with its shelf number "A2".
        failed.setStatus("fail");
        MessageRecordResponse failures = NetManager.get().getSmsRecordList(failed).blockingFirst().getResult();
        assertEquals(1, failures.getItemCount());
        MessageRecord record = failures.getSmsRecordList().get(0);
        assertEquals("1380000", record.getPhoneNumber());
        assertEquals("A2", record.getShelfNumber());
        int after = await(NetManager.liveData.accountRemains()).getResult();
        // Two numbers were sent but the balance drops by only 1: before N, after N - 1.
        assertEquals(before - 1, after);

        // the failed one goes again to a right number
        ResendSmsRequest.ResendSms again = new ResendSmsRequest.ResendSms();
        again.setRecordId(record.getId());
        again.setReceiverPhone("13800000002");
        ResendSmsRequest resend = new ResendSmsRequest();
        resend.setResendInfoList(Arrays.asList(again));
        assertEquals(1, NetManager.get().resendSmsList(resend).blockingFirst().getStatus());
        SmsRealTimeStatisticsResponse today = await(NetManager.liveData.getSmsRealTimeStatistics()).getResult();
        // After the resend, the day's counts show two sent, two succeeded and none failed.
        assertEquals(2, today.getSendCount());
        assertEquals(2, today.getSuccessCount());
        assertEquals(0, today.getFailedCount());
        // The resend costs one more, so the balance ends two below its value before sending.
        assertEquals(after - 1, (int) await(NetManager.liveData.accountRemains()).getResult());
    }

    @Test
    public void templatesKeepToTheLengthLimitAndWaitForReview() throws Exception {
        login();
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 110; i++) longText.append('字');
        // 110 characters + ${goodsNumber} (7) + sign and brackets (5) is over 120
        EditTemplateResult tooLong = NetManager.get().editTemplate(new EditTemplateRequest("create",
                new SmsTempItem("取件", "蜂达达", longText + "${goodsNumber}", 0, "", "", "", 0, 0, 0, 0))).blockingFirst().getResult();
        // Status 0 means the over-long text is refused.
        assertEquals(0, tooLong.getStatus());

        EditTemplateResult created = NetManager.get().editTemplate(new EditTemplateRequest("create",
                new SmsTempItem("取件", "蜂达达", "请凭${goodsNumber}取件", 0, "", "", "", 0, 0, 0, 0))).blockingFirst().getResult();
        assertEquals(1, created.getStatus());
        SmsTempItem mine = ownTemplate();
        // The new template stays at status 0 until the delay set in setUp has passed, and while it
        // is 0, setDefaultTemplate answers 0.
        assertEquals(0, mine.getStatus());
        assertEquals(0, NetManager.get().setDefaultTemplate(new DefaultTemplateRequest(mine.getTemplateId())).blockingFirst().getStatus());

        // Waits past that delay with a 50 ms margin; after it the server reports status 1 and
        // accepts the template as the default.
        Thread.sleep(REVIEW_MS + 50);
        assertEquals(1, ownTemplate().getStatus());
        assertEquals(1, NetManager.get().setDefaultTemplate(new DefaultTemplateRequest(mine.getTemplateId())).blockingFirst().getStatus());
        assertEquals(mine.getTemplateId(), NetManager.get().getDefaultTemplate().blockingFirst().getResult().getTemplateId());
    }

    /**
     * Returns the first listed template whose user id is not 99999, the id that item() gives each
     * send item. It throws AssertionError if there is none.
     */
    private SmsTempItem ownTemplate() {
        for (SmsTempItem t : NetManager.get().getTemplateList().blockingFirst().getResult().getList()) {
            if (t.getUserId() != 99999L) return t;
        }
        throw new AssertionError("no template of the user");
    }

    /**
     * The captcha code can only be read from what the server prints. So System.out is swapped for
     * a buffer during the request and restored in finally, even if the request fails.
     */
    private void register() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(1, NetManager.get().sendSmsCaptcha(new SmsCaptchaRequest(MOBILE, "register")).blockingFirst().getStatus());
        } finally {
            System.setOut(out);
        }
        // A printed line "13900001111 (register): 123456" would give the code 123456.
        Matcher code = Pattern.compile(MOBILE + " \\(register\\): (\\d{6})").matcher(printed.toString());
        // If nothing matches, the failure message is the whole captured output.
        assertTrue(printed.toString(), code.find());
        assertEquals(1, NetManager.get().register(new RegisterRequest(MOBILE, code.group(1), PASSWORD, PASSWORD)).blockingFirst().getStatus());
    }

    /** Logs in and keeps the user as LoginActivity does, so the token goes with each call. */
    private void login() {
        User user = NetManager.get().login(new LoginRequest(MOBILE, PASSWORD)).blockingFirst().getResult();
        // Written to "<package>_preferences" with commit, so the user is stored before the next
        // call.
        ApplicationProvider.getApplicationContext()
                .getSharedPreferences(ApplicationProvider.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("user", JsonKt.toJson(user)).commit();
    }

    private static SmsSendItem item(String phone, String shelf) {
        // Only the phone and shelf number vary; the other fields are fixed.
        return new SmsSendItem(phone, shelf, 0, 99999L, new SmsNumber(), "", false, false);
    }

    /** The first value of a LiveData call, waiting on the main looper for the answer. */
    private static <T> T await(LiveData<T> data) throws InterruptedException {
        // A one-element array lets the lambda store the value.
        final Object[] value = new Object[1];
        Observer<T> observer = v -> value[0] = v;
        data.observeForever(observer);
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper every 10 ms, for up to 10 seconds, until the first non-null value
        // arrives.
        while (value[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The observer is removed so later values are not caught. If no value has arrived after 10
        // seconds, the test fails with "no answer".
        data.removeObserver(observer);
        assertNotNull("no answer", value[0]);
        @SuppressWarnings("unchecked") T t = (T) value[0];
        return t;
    }
}
