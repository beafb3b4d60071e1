/*
 * Exercises the network phone screens against a test backend and the VoIP SDK. setUp copies every
 * byte written to System.out into a buffer so codeSentTo can read the verification codes the
 * backend prints. It also sets system properties before the backend starts, grants the phone
 * permissions, registers a contacts provider and logs in. Each test then moves the dial pad and
 * call screens through their lifecycle with ActivityControllers and waits with waitFor for the
 * asynchronous SDK and server replies. tearDown logs out of the SDK, stops the server, clears some
 * of the properties and restores the real System.out.
 */
package com.bratator.courier.ui;

import static com.bratator.courier.ui.CourierScreens.fromHome;
import static com.bratator.courier.ui.LegacyScreens.awaitStarted;
import static com.bratator.courier.ui.LegacyScreens.login;
import static com.bratator.courier.ui.LegacyScreens.text;
import static com.bratator.courier.ui.LegacyScreens.type;
import static com.bratator.courier.ui.LegacyScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.engine.CallInfoService;
import com.bratator.courier.testing.TestBackend;
import com.bratator.courier.util.SPUtils;
import com.ixvoro.android.zview.camera.PictureCamera;
import com.daltedex.telecom.sdk.DalteDexVoipSDK;
import com.daltedex.telecom.sdk.callback.TPRemainCallback;
import com.daltedex.telecom.WalkieTalkie;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The network phone: verifying the own number, dialing, the call itself and its history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class LegacyVoipTest {
    /**
     * The number that is dialed, dictated and scanned, and also the one listed in the voip.peers
     * property.
     */
    private static final String PEER = "13800000001";
    private BackendServer server;
    /**
     * Collects every byte written to System.out during a test, for codeSentTo to search.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        stdout = System.out;
        // Each byte is written to both the buffer and the real stdout, so the console output still
        // appears; autoflush is on.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                stdout.write(b);
            }
        }, true));
        // These properties are set before TestBackend.start() and login() run.
        System.setProperty("voip.peers", PEER + "=answer");
        System.setProperty("voip.ringMs", "300");
        System.setProperty("backend.voip.initialMinutes", "1000");
        server = TestBackend.start();
        CourierScreens.speaker();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE);
        // Registers DeviceContacts under the contacts authority, so contact queries from the
        // screens reach it.
        Robolectric.setupContentProvider(DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
        login();
    }

    @After
    public void tearDown() {
        // Logs out of the SDK before the server is stopped.
        WalkieTalkie.logout();
        server.stop();
        System.clearProperty("backend.voip.initialMinutes");
        System.clearProperty("speech.text");
        System.clearProperty(PictureCamera.PICTURE_PROPERTY);
        System.setOut(stdout);
    }

    private String codeSentTo(String phone) {
        // Pattern.quote is needed because the number may start with "+", which is special in a
        // regex. The loop keeps the last match, so a resent code wins, and null means no code has
        // been printed yet.
        Matcher m = Pattern.compile("verification code for " + Pattern.quote(phone) + ": (\\d{6})").matcher(out.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    @Test
    public void verifiedPhoneDialsAndTheCallConnectsIsTimedMutedAndHungUp() {
        PhoneVerifyActivity verify = fromHome(R.id.ll_home_phone, PhoneVerifyActivity.class);
        type(verify, R.id.phoneEdit, "13900000011");
        verify.findViewById(R.id.send).performClick();
        // The code is looked up under the number in its +86 form, although the field holds it
        // without that prefix.
        waitFor("verification code", () -> codeSentTo("+8613900000011") != null);
        type(verify, R.id.verifyCodeEdit, codeSentTo("+8613900000011"));
        verify.findViewById(R.id.commit).performClick();
        Intent toPhone = awaitStarted(verify, NetCallActivity.class);
        assertTrue(SPUtils.getBoolean(verify, "phone_status"));

        ActivityController<NetCallActivity> pad = Robolectric.buildActivity(NetCallActivity.class, toPhone).setup();
        NetCallActivity phone = pad.get();
        int[] keys = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7,
                R.id.num8, R.id.num9};
        // Each digit picks its key by c - '0', so '1' clicks num1. Pressing 1, 3, 9 and then
        // delete leaves "13".
        for (char c : "139".toCharArray()) phone.findViewById(keys[c - '0']).performClick();
        phone.findViewById(R.id.num_del).performClick();
        assertEquals("13", text(phone.getWindow().getDecorView(), R.id.text_callNumber));
        // the number is said rather than typed
        System.setProperty("speech.text", PEER);
        phone.findViewById(R.id.image_voice).performClick();
        waitFor("dictated number", () -> PEER.equals(text(phone.getWindow().getDecorView(), R.id.text_callNumber)));
        phone.findViewById(R.id.iv_voice_listening).performClick();
        phone.findViewById(R.id.image_call).performClick();
        Intent toCall = awaitStarted(phone, VoipCallActivity.class);
        // The dial pad is paused and stopped as it would be behind the call screen, so that it can
        // be restarted at the end.
        pad.pause().stop();
        // the server's minutes for the account's balance: 100 yuan at 0.08 a minute
        assertEquals("1250", toCall.getStringExtra("callTime"));

        ActivityController<VoipCallActivity> controller = Robolectric.buildActivity(VoipCallActivity.class, toCall).setup();
        VoipCallActivity call = controller.get();
        // Waits until the call state text begins with the call-established message.
        waitFor("connected", () -> text(call.getWindow().getDecorView(), R.id.call_state).startsWith("通话建立"));
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.image_silence).performClick();
        call.findViewById(R.id.image_open_voice).performClick();
        // the SDK sets the audio on its engine thread
        waitFor("muted", audio::isMicrophoneMute);
        waitFor("speaker on", audio::isSpeakerphoneOn);
        call.findViewById(R.id.image_hang_up).performClick();
        assertTrue(call.isFinishing());
        controller.pause().stop().destroy();
        // After the hang-up and the destroy, exactly one call record is stored.
        assertEquals(1, new CallInfoService(call).selectAll().size());

        // 1000 minutes were left, so the account was topped up to 3000 before dialing
        AtomicLong minutes = new AtomicLong(-1);
        DalteDexVoipSDK.getInstance().getVoipRemainMinutes(new TPRemainCallback() {
            @Override
            public void OnRemainSuccess(long m) {
                minutes.set(m);
            }

            @Override
            public void OnRemainFail() {
            }
        });
        waitFor("minutes", () -> minutes.get() >= 0);
        // The expected remainder is 1000 + 2000 * 60 = 121000.
        assertEquals(1000 + 2000 * 60, minutes.get());

        // back on the dial pad, the call shows in the history tab
        pad.restart().resume();
        RecyclerView history = phone.findViewById(R.id.recyclerView);
        waitFor("history", () -> history != null && history.getAdapter().getItemCount() == 1);
    }

    @Test
    public void contactsAreListedByLetterAndFoundByName() {
        Application app = RuntimeEnvironment.getApplication();
        // Bella's number is not a mobile number, so the list holds A, Alice, B and Bob: 4 rows.
        DeviceContacts.add(app, "Alice", "A", "138 0000 0001");
        DeviceContacts.add(app, "Bob", "B", "+8613900000002");
        DeviceContacts.add(app, "Bella", "B", "010-1234");
        NetCallActivity phone = Robolectric.buildActivity(NetCallActivity.class).setup().get();
        phone.findViewById(R.id.layout_nav2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.ListView contacts = phone.findViewById(R.id.contacts_list);
        // letters A and B, each followed by its contacts with a mobile number
        assertEquals(4, contacts.getAdapter().getCount());

        android.widget.ListView guide = phone.findViewById(R.id.list_guide);
        // Clicking guide entry 1 narrows the list to 2 rows, and the name search narrows it to 1.
        guide.performItemClick(null, 1, 1);
        assertEquals(2, contacts.getAdapter().getCount());
        type(phone, R.id.edit_search, "Ali");
        assertEquals(1, contacts.getAdapter().getCount());

        contacts.performItemClick(null, 0, 0);
        Intent toCall = awaitStarted(phone, VoipCallActivity.class);
        // The spaces in the stored "138 0000 0001" are gone from the number passed to the call
        // screen.
        assertEquals("13800000001", toCall.getStringExtra("phoneNum"));
    }

    @Test
    public void digitGroupsSaidApartMakeOneNumber() {
        NetCallActivity phone = Robolectric.buildActivity(NetCallActivity.class).setup().get();
        phone.findViewById(R.id.image_voice).performClick();
        // Each group is shown as a toast when heard. The loop waits for that toast before setting
        // the next group, so 138, 0000 and 0001 join into the 11-digit PEER.
        for (String group : new String[] {"138", "0000"}) {
            System.setProperty("speech.text", group);
            waitFor("heard " + group, () -> group.equals(ShadowToast.getTextOfLatestToast()));
        }
        System.setProperty("speech.text", "0001");
        waitFor("dictated number", () -> PEER.equals(text(phone.getWindow().getDecorView(), R.id.text_callNumber)));
        phone.findViewById(R.id.iv_voice_listening).performClick();
    }

    @Test
    public void leavingBeforeTheCallTimeArrivesStartsNoCall() {
        // With only Alice stored, the contacts list holds the letter row A followed by Alice,
        // which is clicked at position 1 below.
        DeviceContacts.add(RuntimeEnvironment.getApplication(), "Alice", "A", "138 0000 0001");
        ActivityController<NetCallActivity> pad = Robolectric.buildActivity(NetCallActivity.class).setup();
        type(pad.get(), R.id.text_callNumber, PEER);
        pad.get().findViewById(R.id.image_call).performClick();
        leaveBeforeTheReply(pad);

        ActivityController<NetCallActivity> list = Robolectric.buildActivity(NetCallActivity.class).setup();
        list.get().findViewById(R.id.layout_nav2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.widget.ListView) list.get().findViewById(R.id.contacts_list)).performItemClick(null, 1, 1);
        leaveBeforeTheReply(list);
    }

    /** Closes the screen while its call-time request is out, then lets the reply arrive. */
    private static void leaveBeforeTheReply(ActivityController<NetCallActivity> screen) {
        // The wait dialog shown during the call-time request is captured before the screen is
        // destroyed. Once it closes the reply has arrived, and the destroyed screen must not have
        // started a call.
        Dialog wait = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        waitFor("call time", () -> !wait.isShowing());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    @Config(shadows = PictureCamera.class)
    public void scannedLabelFillsTheDialPad() throws Exception {
        // The camera shadow returns the label image built for this number, and the scan result is
        // passed back to the dial pad by hand.
        System.setProperty(PictureCamera.PICTURE_PROPERTY, CourierScreens.label("13912345678").getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CourierScreens.backCamera();
        NetCallActivity phone = Robolectric.buildActivity(NetCallActivity.class).setup().get();
        phone.findViewById(R.id.image_camera).performClick();
        Intent toScan = awaitStarted(phone, ScanPhoneActivity.class);
        ScanPhoneActivity scan = Robolectric.buildActivity(ScanPhoneActivity.class, toScan).setup().get();
        CourierScreens.showPreview(scan.findViewById(R.id.cv_scan_phone));
        waitFor("scanned number", scan::isFinishing);
        shadowOf(phone).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("13912345678", text(phone.getWindow().getDecorView(), R.id.text_callNumber));
    }
}
