/*
 * Drives RegisterActivity in both modes for the same number, first registering and then resetting
 * a forgotten password, and checks each outcome by logging in through NetManager. setUp copies
 * System.out into a buffer because the server prints each SMS code there, and smsCode reads the
 * code back from that buffer. Each pass fills in the phone, solves the slide captcha by computing
 * where the piece fits, runs out the 60 s resend countdown on the main looper clock, gets a weak
 * password refused, then submits a valid one. tearDown restores System.out before stopping the
 * server.
 */
package com.bratator.courier.ui.register;

import static com.ixvoro.android.verify.VerifySlideTest.bitmapOf;
import static com.ixvoro.android.verify.VerifySlideTest.gapPercent;

import static com.bratator.courier.ui.base.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.fragment.app.Fragment;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.bean.request.LoginRequest;
import com.bratator.courier.net.NetManager;
import com.bratator.courier.util.EncryptionKt;
import com.ixvoro.android.verify.VerifySlideView;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** RegisterActivity's two modes: slide captcha, SMS code with its countdown, password rules, submit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterActivityTest {
    private static final String MOBILE = "13800000005";

    private BackendServer server;
    private PrintStream out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        server = startBackend();
        // what the server "sends" as SMS goes to stdout: keep a copy to read the codes from
        out = System.out;
        // Every byte goes both to the real stdout and to printed; autoflush keeps the copy current
        // after each println.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true));
    }

    @After
    public void tearDown() {
        // Restored first, so output from later tests no longer lands in this instance's buffer.
        System.setOut(out);
        server.stop();
    }

    @Test
    public void registerThenResetTheForgottenPasswordAndLogInWithIt() {
        // After the reset, the old password must fail with status 0 and the new one succeed with
        // status 1.
        registerOrReset("register", "qa7x9k2m");
        assertEquals(1, login("qa7x9k2m"));

        registerOrReset("forgetPwd", "pz4w8r6t");
        assertEquals(0, login("qa7x9k2m"));
        assertEquals(1, login("pz4w8r6t"));
    }

    private void registerOrReset(String mode, String password) {
        // The register_password_forgot extra picks the mode; the same string is the tag smsCode
        // looks for beside the printed code.
        Intent intent = new Intent().setClassName("com.bratator.courier", RegisterActivity.class.getName())
                .putExtra("register_password_forgot", mode);
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        type(screen, R.id.register_phone_et, MOBILE);
        // Asking for a code first brings up the slide captcha; the success toast comes only after
        // it is solved.
        click(screen, R.id.register_verification_code_tv);
        solveSlideCaptcha(screen);
        waitForToast("验证码获取成功");
        // a new code can be asked for after 60 s
        assertTrue(text(screen, R.id.register_verification_code_tv).endsWith("s后重新发送"));
        assertFalse(screen.findViewById(R.id.register_verification_code_tv).isClickable());
        // Advancing the clock 60 s runs the countdown out, after which the label and clickability
        // come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", text(screen, R.id.register_verification_code_tv));
        assertTrue(screen.findViewById(R.id.register_verification_code_tv).isClickable());

        type(screen, R.id.register_verification_code_et, smsCode(mode));
        // the password rules come before anything is sent
        type(screen, R.id.register_password_01_et, "abc12345");
        type(screen, R.id.register_password_02_et, "abc12345");
        click(screen, R.id.register_password_submit_btn);
        // abc12345 is refused because it holds runs of three consecutive characters, such as abc
        // and 123.
        assertEquals("密码不能包含3位及以上连续的字符", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(screen, R.id.register_password_01_et, password);
        type(screen, R.id.register_password_02_et, password);
        click(screen, R.id.register_password_submit_btn);
        waitForToast("register".equals(mode) ? "注册成功" : "提交成功");
        assertTrue(screen.isFinishing());
    }

    private String smsCode(String mode) {
        // Matches the phone, the mode in parentheses, a colon and six digits. The loop keeps the
        // last match, so when a code was sent more than once the newest is used; if nothing
        // matches, the whole printed text becomes the failure message.
        Matcher m = Pattern.compile(MOBILE + " \\(" + mode + "\\): (\\d{6})").matcher(printed.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        assertTrue(printed.toString(), code != null);
        return code;
    }

    private static int login(String password) {
        // The password is hashed with encryptMD5 before sending, and blockingFirst waits for the
        // single response whose status is returned.
        return NetManager.get().login(new LoginRequest(MOBILE, EncryptionKt.encryptMD5(password))).blockingFirst().getStatus();
    }

    /** Drags the slider to where the piece fits, as a user would. */
    private static void solveSlideCaptcha(RegisterActivity screen) {
        String tag = VerifySlideView.class.getCanonicalName();
        // The captcha is a fragment tagged with VerifySlideView's canonical name; its view exists
        // only once the fragment transaction has run.
        waitFor("the slide captcha", () -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        View root = screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
        ImageView image = root.findViewById(com.ixvoro.android.verify.R.id.verifyIv);
        ImageView piece = root.findViewById(com.ixvoro.android.verify.R.id.ivCropImage);
        SeekBar seekBar = root.findViewById(com.ixvoro.android.verify.R.id.verifySb);
        // Both bitmaps must be loaded, the seek bar enabled and the image laid out before
        // gapPercent can work from real pixels.
        waitFor("the puzzle", () -> bitmapOf(image) != null && bitmapOf(piece) != null && seekBar.isEnabled()
                && image.getWidth() > 0);
        seekBar.setProgress(gapPercent(bitmapOf(image), bitmapOf(piece)));
        // setProgress alone does not end the drag; calling the listener's onStopTrackingTouch
        // completes it as a lifted finger would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }
}
