/*
 * Exercises DalteDexVoipSDK end to end under Robolectric. setUp tees the console into a buffer,
 * starts a TestBackend server, sets the voip.peers and voip.ringMs system properties, stores
 * company info and initializes the SDK with a recording Notify. codeSentTo pulls the six-digit
 * verification code printed to the console, and logIn chains getVerifyCode, login and a wait for
 * STATE_ONLINE. The tests then place calls and read the states and JSON infos that
 * onCallStatusChanged recorded, or check charging, remaining minutes and logout. Every wait polls
 * a condition while idling the main looper, because the SDK's callbacks arrive asynchronously.
 */
package com.daltedex.telecom.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioManager;
import android.os.Looper;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.sdk.callback.TPChargeCallback;
import com.daltedex.telecom.sdk.callback.TPLoginCallback;
import com.daltedex.telecom.sdk.callback.TPRemainCallback;
import com.bratator.courier.testing.TestBackend;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The VoIP SDK as the app drives it (DalteDexVoipSDK), against the backend stand-in's /voip/ and
 * the SIP library's in-process switch. The plain Application keeps the SDK apart from the app's
 * own start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DalteDexVoipSDKTest {
    /**
     * The voip.peers property in setUp gives each of these three numbers a peer behaviour: answer,
     * busy or decline.
     */
    private static final String ANSWERS = "13800000001";
    private static final String BUSY = "13800000002";
    private static final String DECLINES = "13800000003";

    private BackendServer server;
    private Application app;
    private DalteDexVoipSDK sdk;
    /**
     * JUnit 4 creates a new test instance for each test method, so each test starts with an empty
     * recorder.
     */
    private final Notify notify = new Notify();
    /**
     * Receives a copy of everything printed to System.out during the test, and codeSentTo scans
     * it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Holds the original System.out so that tearDown can restore it.
     */
    private PrintStream stdout;

    /** What the app's IWalkieTalkieNotify hears. */
    static class Notify implements IWalkieTalkieNotify {
        /**
         * Only the target state of each transition and its info string are kept, in arrival order,
         * and lastInfo parses the newest info as JSON.
         */
        final List<Integer> states = new ArrayList<>();
        final List<String> infos = new ArrayList<>();
        /**
         * Counts onSuccessfullyInitialized calls, and the login test only checks that it became
         * positive.
         */
        int initialized;

        @Override
        public void onSuccessfullyInitialized() {
            initialized++;
        }

        @Override
        public void onIncomingCall(int state, int cid, String number, boolean isVideo, String customeAttrib) {
        }

        @Override
        public void onIncomingCallInfo(String info) {
        }

        @Override
        public void onCallStatusChanged(int cid, int from, int to, String info) {
            states.add(to);
            infos.add(info);
        }
    }

    /** The login callback's answers. */
    static class Login implements TPLoginCallback {
        /**
         * Each field stays null until its callback fires, and the tests poll for that change.
         */
        String sent;
        String loggedIn;
        Integer error;

        @Override
        public void getErrorInfo(int code, String message) {
            error = code;
        }

        @Override
        public void sendCode(String phoneNum) {
            sent = phoneNum;
        }

        @Override
        public void login(String phoneNum, String checkCode) {
            loggedIn = phoneNum;
        }

        @Override
        public void remainSms(int num) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // System.out is replaced before the server starts, with autoflush on, so anything printed
        // from then on reaches both the real console and the buffer.
        stdout = System.out;
        System.setOut(new PrintStream(new TeeStream(stdout, out), true));
        server = TestBackend.start();
        // Both properties are set before the SDK is initialized. The value pairs each number with
        // a behaviour as number=behaviour, joined by commas.
        System.setProperty("voip.peers", ANSWERS + "=answer," + BUSY + "=busy," + DECLINES + "=decline");
        System.setProperty("voip.ringMs", "300");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        DalteDexVoipSDK.setCompanyInfo(app, "test_channel", "test_appkey", "test_secret", "");
        sdk = DalteDexVoipSDK.getInstance();
        sdk.initialize(app, notify);
    }

    @After
    public void tearDown() {
        // Logs out through WalkieTalkie before the server stops, and System.out is put back last.
        WalkieTalkie.logout();
        server.stop();
        System.setOut(stdout);
    }

    /**
     * Polls done every 20 ms for up to 15 seconds. Each round idles the main looper, because work
     * posted there runs only when the looper is idled, so a flag set from a main-thread callback
     * would otherwise never turn true.
     */
    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private String codeSentTo(String phone) {
        // Scans the whole buffer and keeps the last match, so if a number was sent codes more than
        // once the newest one wins. Returns null if no code was printed, and Pattern.quote keeps
        // the phone number literal.
        Matcher m = Pattern.compile("verification code for " + Pattern.quote(phone) + ": (\\d{6})").matcher(out.toString());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** Asks for a code, reads it from the server's output and logs in with it; waits until online. */
    private void logIn(final String phone) throws Exception {
        final Login cb = new Login();
        sdk.getVerifyCode(phone, cb);
        waitFor("code sent", () -> cb.sent != null);
        // The code is read only after the sent callback fires, and login receives null if nothing
        // matched.
        sdk.login(phone, codeSentTo(phone), cb);
        waitFor("login", () -> cb.loggedIn != null);
        // Login alone is not enough: the helper also waits until isInitialized reports
        // STATE_ONLINE.
        waitFor("registered", () -> DalteDexVoipSDK.isInitialized() == WalkieTalkie.STATE_ONLINE);
    }

    private JSONObject lastInfo() throws Exception {
        // Throws if no status change has been recorded yet.
        return new JSONObject(notify.infos.get(notify.infos.size() - 1));
    }

    @Test
    public void initializeActivatesTheDeviceUntilAUserLogsIn() throws Exception {
        // Right after initialize, before any login, the state is STATE_NEED_USER.
        assertEquals(WalkieTalkie.STATE_NEED_USER, DalteDexVoipSDK.isInitialized());
        // Activation is seen through the stored auth_token preference, whose value must start with
        // auth_token=.
        waitFor("activation", () -> com.daltedex.telecom.utils.PrefEssentialUtil.getKeyString("auth_token", "").startsWith("auth_token="));
        assertFalse(sdk.isVoipLogin());
    }

    @Test
    public void loginWithTheSentCodeRegistersAndAWrongCodeIsRefused() throws Exception {
        final Login wrong = new Login();
        sdk.getVerifyCode("13900000011", wrong);
        waitFor("code sent", () -> wrong.sent != null);
        String code = codeSentTo("13900000011");
        assertNotNull(code);
        // Picks a code that is guaranteed to differ from the sent one: 111111 when the real code
        // is 000000, otherwise 000000.
        sdk.login("13900000011", code.equals("000000") ? "111111" : "000000", wrong);
        waitFor("refusal", () -> wrong.error != null);
        assertFalse(sdk.isVoipLogin());

        // A second number then logs in properly on the same SDK that refused the first.
        logIn("13900000012");
        assertTrue(sdk.isVoipLogin());
        assertEquals("13900000012", sdk.getLoginNumber());
        assertTrue(notify.initialized > 0);
    }

    @Test
    public void callToAnAnsweringPeerRingsTalksAndHangsUp() throws Exception {
        logIn("13900000021");
        sdk.callVoipDirector(ANSWERS, "token-1", "60");
        // Waits for state 4, then checks that the state recorded just before it was 3.
        waitFor("talking", () -> notify.states.contains(4));
        assertEquals(3, (int) notify.states.get(notify.states.indexOf(4) - 1));
        // The newest info at that point must carry code 200.
        assertEquals(200, lastInfo().getInt("code"));

        // Mute and speaker are checked on the platform AudioManager, and they are polled rather
        // than asserted at once.
        AudioManager am = (AudioManager) app.getSystemService(AudioManager.class);
        sdk.mute(true);
        sdk.speaker(true);
        waitFor("mute and speaker", () -> am.isMicrophoneMute() && am.isSpeakerphoneOn());

        // Hanging up must lead to state 5, with code 603 in the newest info.
        sdk.hungup();
        waitFor("ended", () -> notify.states.contains(5));
        assertEquals(603, lastInfo().getInt("code"));
    }

    @Test
    public void callsToBusyAndDecliningPeersEndWithTheirCodes() throws Exception {
        logIn("13900000031");
        sdk.callVoipDirector(BUSY, "token-2", "60");
        // The busy peer ends the call with state 5, code 999 and error_code 4001 in the last info.
        waitFor("busy end", () -> notify.states.contains(5));
        JSONObject busy = lastInfo();
        assertEquals(999, busy.getInt("code"));
        assertEquals(4001, busy.getInt("error_code"));

        // Clearing states means the next wait and the check for 3 see only the second call. infos
        // is not cleared, but lastInfo reads only the newest entry.
        notify.states.clear();
        sdk.callVoipDirector(DECLINES, "token-3", "60");
        waitFor("declined end", () -> notify.states.contains(5));
        assertTrue(notify.states.contains(3));
        assertEquals(602, lastInfo().getInt("code"));
    }

    @Test
    public void chargeRaisesTheRemainingMinutes() throws Exception {
        logIn("13900000041");
        // -1 means no answer yet and -2 means OnRemainFail was called. A one-element array lets
        // the anonymous callback write the value.
        final long[] minutes = {-1};
        TPRemainCallback remain = new TPRemainCallback() {
            @Override
            public void OnRemainSuccess(long time) {
                minutes[0] = time;
            }

            @Override
            public void OnRemainFail() {
                minutes[0] = -2;
            }
        };
        sdk.getVoipRemainMinutes(remain);
        waitFor("minutes", () -> minutes[0] != -1);
        // A newly logged-in account starts with 0 minutes.
        assertEquals(0, minutes[0]);

        // Stays null until the charge callback fires, and is reset to null before each charge.
        final Boolean[] charged = {null};
        TPChargeCallback charge = new TPChargeCallback() {
            @Override
            public void OnChargeCallback(boolean success, String message) {
                charged[0] = success;
            }
        };
        // the server refuses a charge to a number that isn't the account's
        sdk.charge("13900000049", 30, charge);
        waitFor("refused charge", () -> charged[0] != null);
        assertFalse(charged[0]);
        charged[0] = null;
        sdk.charge("13900000041", 30, charge);
        waitFor("charge", () -> charged[0] != null);
        assertTrue(charged[0]);
        // After the 30-minute charge to the account's own number, the remaining minutes must read
        // 30.
        minutes[0] = -1;
        sdk.getVoipRemainMinutes(remain);
        waitFor("minutes", () -> minutes[0] != -1);
        assertEquals(30, minutes[0]);
    }

    @Test
    public void logoutUnregistersAndLeavesTheDeviceActivated() throws Exception {
        logIn("13900000051");
        sdk.logoutAccount();
        // logoutAccount switches the state to STATE_NEED_INIT at once, while isVoipLogin turning
        // false is waited for.
        assertEquals(WalkieTalkie.STATE_NEED_INIT, DalteDexVoipSDK.isInitialized());
        waitFor("logged out", () -> !sdk.isVoipLogin());
        // The auth_token preference survives logout.
        assertTrue(com.daltedex.telecom.utils.PrefEssentialUtil.getKeyString("auth_token", "").startsWith("auth_token="));
    }

    /** Copies what is printed to the console into a buffer too. */
    static class TeeStream extends java.io.OutputStream {
        /**
         * Each byte goes first to a, then to b. The synchronized writes keep concurrent writers'
         * bytes in the same order in both streams.
         */
        private final java.io.OutputStream a;
        private final java.io.OutputStream b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
