/*
 * Calls helper functions from the util package directly, using the Robolectric application as
 * context. Toasts are read through ShadowToast to see why a check refused its input. The tests
 * cover mobile and password validation, shelf-number joining and counter wraparound, duplicate
 * marking on message records, template label weights and spans, and Joda-Time day and month
 * bounds. record builds a MessageRecord with only a phone and the first part of its shelf number
 * set.
 */
package com.bratator.courier.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import androidx.test.core.app.ApplicationProvider;

import com.bratator.courier.bean.other.SmsNumber;
import com.bratator.courier.bean.response.MessageRecord;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The input, numbering, template and time rules of util/*.kt. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilRulesTest {

    private final Application context = ApplicationProvider.getApplicationContext();

    @Test
    public void mobileCheckTellsWhyItRefuses() {
        assertTrue(StringKt.checkMobile(context, "13812345678"));
        // The 12 prefix is refused with a toast; a 10-digit number fails isPhoneNumber.
        assertFalse(StringKt.checkMobile(context, "12812345678"));
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(StringKt.isPhoneNumber("1381234567"));
        assertTrue(CommonUtil.isTel("13812345678"));
        assertFalse(CommonUtil.isTel("1,912345678"));
    }

    @Test
    public void newPasswordsMustBeStrongButLoginOnlyChecksLength() {
        assertTrue(StringKt.checkPassword(context, false, "a1b2c3x9"));
        // Letters alone fail for new passwords; the toast asks for both letters and digits.
        assertFalse(StringKt.checkPassword(context, false, "abcdefgh"));
        assertEquals("密码须同时包含字母和数字", ShadowToast.getTextOfLatestToast());
        assertFalse(StringKt.checkPassword(context, false, "xaaa1b2c"));
        assertFalse(StringKt.checkPassword(context, false, "ab1234zz"));
        // Login mode still enforces a minimum length: "a1b2" is too short, but eight letters pass.
        assertFalse(StringKt.checkPassword(context, true, "a1b2"));
        assertTrue(StringKt.checkPassword(context, true, "abcdefgh"));
    }

    @Test
    public void numberPartsJoinAndTheCounterWraps() {
        assertEquals("A12-7", SmsKt.getSmsNumber(new SmsNumber("A", "12", "-", "7")));
        // A null part and the text "null" are both dropped, leaving just "B".
        assertEquals("B", SmsKt.getSmsNumber(new SmsNumber("B", null, "", "null")));
        assertEquals("42", SmsKt.getSmsCodeTextPlus("41"));
        // The counter wraps from 9999 back to 0; an empty counter also gives 0.
        assertEquals("0", SmsKt.getSmsCodeTextPlus("9999"));
        assertEquals("0", SmsKt.getSmsCodeTextPlus(""));
        assertEquals("7", SmsKt.getSmsCodeText("007"));
        assertEquals("", SmsKt.getSmsCodeText(""));
        // Index 0 of the letter list is the "none" entry.
        assertEquals("无", SmsKt.getArrayOfLetter().get(0));
    }

    @Test
    public void repeatedPhonesAndNumbersAreMarked() {
        // a and b share a phone number; b and c share the shelf number A2.
        MessageRecord a = record("13800000001", "A1");
        MessageRecord b = record("13800000001", "A2");
        MessageRecord c = record("13800000003", "A2");
        assertTrue(SmsKt.checkSmsRepeat(Arrays.asList(a, b, c)));
        assertTrue(a.getPhoneRepeat() && b.getPhoneRepeat() && !c.getPhoneRepeat());
        // Both records with the shared phone are flagged, but only the later occurrences of a
        // repeated shelf number: a is not flagged, b and c are.
        assertTrue(!a.getCodeRepeat() && b.getCodeRepeat() && c.getCodeRepeat());
        // Each check resets the flags: with b gone, a is no longer marked as a repeat.
        assertFalse(SmsKt.checkSmsRepeat(Arrays.asList(a, c)));
        assertFalse(a.getPhoneRepeat());
    }

    @Test
    public void templateLabelsCountByTheirWeightAndComeBackAsSpans() {
        String content = "取件${goodsNumber}电话${phone}";
        // The number label weighs 7 and the phone label 11, giving 2 + 7 + 2 + 11 = 22. With real
        // values, A1 counts 2 and the phone counts 11.
        assertEquals(2 + 7 + 2 + 11, SmsKt.getTemplateContentLength(content));
        assertEquals(2 + 2 + 2 + 11, SmsKt.getTemplateContentLength(content, "A1", "13800000000"));
        assertTrue(SmsKt.isTemplateContainedNumber(content));
        assertEquals("取件 编号 电话 联系方式 ", SmsKt.getTemplateContentColorValue(content).toString());

        Editable editable = SmsKt.getTemplateContentEditable(context, content, new SpannableStringBuilder());
        // Each placeholder becomes its label word, 编号 or 联系方式, carried by an image span.
        assertEquals("取件编号电话联系方式", editable.toString());
        ImageSpan number = SmsKt.getImageSpan(context, "编号");
        ImageSpan phone = SmsKt.getImageSpan(context, "联系方式");
        // These span starts are found only if getImageSpan returns the very span objects placed in
        // the editable. 编号 starts at index 2, and 联系方式 at 2 + 2 + 2 = 6.
        assertEquals(2, editable.getSpanStart(number));
        assertEquals(6, editable.getSpanStart(phone));
    }

    @Test
    public void dayAndMonthRanges() {
        DateTime t = new DateTime(2024, 3, 5, 14, 30, 15);
        assertEquals(new DateTime(2024, 3, 5, 0, 0, 0), TimeKt.startOfDayOf(t));
        // The end of the day is 23:59:59, not the next midnight.
        assertEquals(new DateTime(2024, 3, 5, 23, 59, 59), TimeKt.endOfDayOf(t));
        assertEquals(new DateTime(2024, 3, 1, 0, 0, 0), TimeKt.startOfMonthOf(t));
        assertEquals("03-05 14:30", TimeKt.formatOf(t, "MM-dd HH:mm"));
    }

    private static MessageRecord record(String phone, String number) {
        MessageRecord r = new MessageRecord();
        r.setPhoneNumber(phone);
        r.setSmsNumber(new SmsNumber(number, "", "", ""));
        return r;
    }
}
