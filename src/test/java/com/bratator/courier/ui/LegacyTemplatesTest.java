/*
 * Drives the template screens end to end against a test backend. Each test starts its own server,
 * logs in, and stops the server afterwards. The helpers read rows straight from the list's
 * adapter, and the tests build each screen with Robolectric. Robolectric does not launch started
 * activities or hand back their results on its own. So each step takes the intent the previous
 * screen started, builds the next screen from it, and passes that screen's result code and intent
 * back with receiveResult. Server replies come back asynchronously, so every check of them goes
 * through waitFor.
 */
package com.bratator.courier.ui;

import static com.bratator.courier.ui.CourierScreens.awaitToast;
import static com.bratator.courier.ui.CourierScreens.click;
import static com.bratator.courier.ui.CourierScreens.confirm;
import static com.bratator.courier.ui.CourierScreens.contextMenu;
import static com.bratator.courier.ui.LegacyScreens.login;
import static com.bratator.courier.ui.LegacyScreens.next;
import static com.bratator.courier.ui.LegacyScreens.text;
import static com.bratator.courier.ui.LegacyScreens.type;
import static com.bratator.courier.ui.LegacyScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.domain.TmplInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.testing.TestBackend;
import com.bratator.courier.util.Microphone;
import com.bratator.courier.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Templates: the list (choose, delete, clear, edit and send numbers), text and voice templates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class, shadows = Microphone.class)
public class LegacyTemplatesTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The backend is started before login() so that the sign-in has a server to talk to.
        server = TestBackend.start();
        login();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ListView rows(TmplActivity list) {
        return list.findViewById(R.id.lv_tmpllist);
    }

    private static TmplActivity openList() {
        TmplActivity list = Robolectric.buildActivity(TmplActivity.class).setup().get();
        // The list counts as loaded once the adapter holds at least two rows, which the later
        // reads at positions 1 and 2 rely on.
        waitFor("templates", () -> rows(list).getAdapter().getCount() > 1);
        return list;
    }

    /** Pulls the list down to reload it and waits until the server's answer shows what is expected. */
    private static void refresh(TmplActivity list, java.util.concurrent.Callable<Boolean> shown) {
        // Calls the refresh callback directly instead of simulating a pull gesture, then polls
        // until the reloaded rows satisfy the given condition.
        list.onRefresh();
        waitFor("reloaded templates", shown);
    }

    private static TmplInfo template(TmplActivity list, int position) {
        // Assumes the row at the position is a TmplInfo; a row of another type would fail the cast
        // here.
        return (TmplInfo) rows(list).getAdapter().getItem(position);
    }

    @Test
    public void textTemplateWithSignIsReviewedChosenAndDeleted() {
        TmplActivity list = openList();
        // 新建 opens the text editor straight away; the add bar offers the three kinds
        list.findViewById(R.id.ib_tmpl_add).performClick();
        next(list, TmplInfoActivity.class);
        list.findViewById(R.id.ll_tmpl_add).performClick();
        // The add bar shows a popup window, and its layout_msg entry asks for a text template.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layout_msg).performClick();
        // The intent is kept so the editor's result can be routed back to this list further on.
        Intent toInfo = next(list, TmplInfoActivity.class);
        TmplInfoActivity info = Robolectric.buildActivity(TmplInfoActivity.class, toInfo).setup().get();
        type(info, R.id.et_tmplinfo_title, "到件通知");

        chooseSign(info, 1);
        assertEquals("签名：圆通快递", text(info.getWindow().getDecorView(), R.id.tv_sign_Text));

        // the number placeholder is refused where it would not fit beside the 4-character signature
        StringBuilder nearlyFull = new StringBuilder();
        while (nearlyFull.length() < 57) nearlyFull.append('快');
        type(info, R.id.et_tmplinfo_content, nearlyFull.toString());
        ((EditText) info.findViewById(R.id.et_tmplinfo_content)).setSelection(57);
        info.findViewById(R.id.btn_tmplinfo_no).performClick();
        assertEquals("最大字数不能超过60个字", ShadowToast.getTextOfLatestToast());

        // with the number placeholder, content plus signature may not pass 60
        StringBuilder longText = new StringBuilder("取件码@1@");
        while (longText.length() < 60) longText.append('快');
        type(info, R.id.et_tmplinfo_content, longText.toString());
        info.findViewById(R.id.btn_tmpl_save).performClick();
        assertEquals("不能超过60个字符", ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());

        type(info, R.id.et_tmplinfo_content, "您的快递已到，取件码@1@");
        info.findViewById(R.id.btn_tmpl_save).performClick();
        // Saving goes through the server, so the test waits until the editor finishes rather than
        // checking at once.
        waitFor("saved", info::isFinishing);

        // new templates wait for review: not to be chosen until the server passed them
        shadowOf(list).receiveResult(toInfo, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        // The created template appears as a third row, at position 2.
        waitFor("new template", () -> rows(list).getAdapter().getCount() == 3);
        TmplInfo created = template(list, 2);
        assertEquals("到件通知", created.getName());
        // A fresh template has status "1", and choosing it only shows the not-reviewed toast; the
        // refresh waits until the server reports "2", and after that the click is accepted.
        assertEquals("1", created.getStatus());
        click(rows(list), 2);
        assertEquals("当前模板并没有通过审核！", ShadowToast.getTextOfLatestToast());
        refresh(list, () -> "2".equals(template(list, 2).getStatus()));
        click(rows(list), 2);
        // Choosing an accepted template finishes the list, returns its id and stores its content
        // with the signature in brackets in front of it.
        assertTrue(list.isFinishing());
        assertEquals(created.getId(), shadowOf(list).getResultIntent().getStringExtra("id"));
        assertEquals("【圆通快递】您的快递已到，取件码@1@", SPUtils.getString(list, "tmpl_content"));

        // the template in use cannot be deleted; once another is chosen it can
        TmplActivity again = openList();
        contextMenu(again, rows(again), 2, R.id.menu_del_item);
        assertEquals("不能删除当前正在使用的模板！", ShadowToast.getTextOfLatestToast());
        // Choosing row 1 finishes this list and makes that template the one in use, so a third
        // list is needed before row 2 can be deleted.
        click(rows(again), 1);
        TmplActivity last = openList();
        contextMenu(last, rows(last), 2, R.id.menu_del_item);
        awaitToast("删除成功！");
        // After the delete the list is back to its two rows from before the test.
        assertEquals(2, rows(last).getAdapter().getCount());
    }

    @Test
    public void savedNumbersAreEditedClearedAndSentFromTheList() {
        // the balance the send checks comes with the home screen
        CourierScreens.fromHome(R.id.ll_home_sendmsg, SendMsgActivity.class);
        TmplActivity list = openList();
        // Three numbers are stored locally under the template at row 1, so the edit, clear and
        // send steps below have data to work on.
        String id = template(list, 1).getId();
        new PhoneService(list).addPhone(new PhoneInfo(null, "13812345678", "A", "1", "-", "1", id));
        new PhoneService(list).addPhone(new PhoneInfo(null, "13912345678", "A", "1", "-", "2", id));
        new PhoneService(list).addPhone(new PhoneInfo(null, "13712345678", "A", "1", "-", "3", id));

        // The modify entry of the row's context menu opens ModifySavePhoneActivity with that
        // template's numbers.
        contextMenu(list, rows(list), 1, R.id.menu_modify_item);
        ModifySavePhoneActivity modify = Robolectric.buildActivity(ModifySavePhoneActivity.class,
                next(list, ModifySavePhoneActivity.class)).setup().get();
        ListView phones = modify.findViewById(R.id.lv_msglist_message);
        assertEquals(3, phones.getAdapter().getCount());
        // Row views come straight from the adapter, and the focus listener is fired by hand before
        // setText, in the order a tap and then typing would cause.
        View first = phones.getAdapter().getView(0, null, phones);
        EditText phone = first.findViewById(R.id.et_phone);
        phone.getOnFocusChangeListener().onFocusChange(phone, true);
        phone.setText("13612345678");
        // Deleting the third row and editing the first leaves two numbers after save, one of them
        // the edited one.
        phones.getAdapter().getView(2, null, phones).findViewById(R.id.iv_delete).performClick();
        modify.findViewById(R.id.btn_modifyPhone_save).performClick();
        assertTrue(modify.isFinishing());
        assertEquals(2, new PhoneService(list).getAllPhonesByTmplID(id).size());
        boolean edited = false;
        // The order of the stored numbers is not relied on, so the edited number is searched for.
        for (PhoneInfo p : new PhoneService(list).getAllPhonesByTmplID(id)) edited |= "13612345678".equals(p.getPhone());
        assertTrue(edited);

        // The row view is kept, so the counter on that same view can be checked after the send.
        View row = rows(list).getAdapter().getView(1, null, rows(list));
        row.findViewById(R.id.ll_tmplitem_send).performClick();
        // Sending asks for confirmation first; once it succeeds, every number stored for the
        // template is removed and the row's counter reads "0".
        confirm();
        awaitToast("发送成功！");
        assertEquals(0, new PhoneService(list).getAllPhonesByTmplID(id).size());
        assertEquals("0", text(row, R.id.tv_tmplitem_curnum));

        // One number is added back so that clearing has something to remove.
        new PhoneService(list).addPhone(new PhoneInfo(null, "13812345678", "A", "1", "-", "4", id));
        contextMenu(list, rows(list), 1, R.id.menu_removeall_item);
        assertEquals("清空成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new PhoneService(list).getAllPhonesByTmplID(id).size());
    }

    /** Opens the signatures from a template screen and chooses the index'th of the first group. */
    private static void chooseSign(android.app.Activity from, int index) {
        // Opens the signature picker, waits until its groups have loaded, clicks a cell in the
        // grid of the group at position 1, and hands the picker's result back to the calling
        // screen.
        from.findViewById(R.id.rl_tmplinfo_sign).performClick();
        Intent toSign = next(from, SignActivity.class);
        SignActivity signs = Robolectric.buildActivity(SignActivity.class, toSign).setup().get();
        ListView groups = signs.findViewById(R.id.lv_signlist);
        // The adapter is null until the signatures arrive, so that is checked before the count.
        waitFor("signs", () -> groups.getAdapter() != null && groups.getAdapter().getCount() > 1);
        View group = groups.getAdapter().getView(1, null, groups);
        GridView grid = group.findViewById(R.id.grid_sign);
        // The click goes through performItemClick with no view, and the index is used as both
        // position and id.
        grid.performItemClick(null, index, index);
        shadowOf(from).receiveResult(toSign, shadowOf(signs).getResultCode(), shadowOf(signs).getResultIntent());
    }

    /** Holds the record button down for a moment, as a finger does. */
    private static void record(View hold) throws InterruptedException {
        // Both events share one down time, and a real 300 ms sleep lies between them so the
        // recorder sees a press that lasts that long.
        long down = SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(300);
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void voiceTemplatesAreRecordedPlayedAndUploaded() throws Exception {
        CourierScreens.speaker();
        // The audio permission is granted before anything tries to record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TmplVoiceActivity.class).putExtra("id", "");
        TmplVoiceActivity voice = Robolectric.buildActivity(TmplVoiceActivity.class, intent).setup().get();
        type(voice, R.id.model_voice_title, "语音通知");
        voice.findViewById(R.id.btn_voice_save).performClick();
        // Saving before any recording is refused with a toast.
        assertEquals("您还未录制语音！", ShadowToast.getTextOfLatestToast());

        record(voice.findViewById(R.id.layout_record_voice));
        View play = voice.findViewById(R.id.layout_play_record);
        // Playing disables the button. Idling the main looper for 2 s advances Robolectric's clock
        // far enough for playback to end and the button to come back.
        play.performClick();
        assertFalse(play.isEnabled());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(play.isEnabled());
        voice.findViewById(R.id.btn_voice_save).performClick();
        // The recording is uploaded on save, so the test waits for the screen to finish before it
        // reads the success toast.
        waitFor("upload", voice::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

        // text and voice: signature, content and recording
        intent = new Intent(RuntimeEnvironment.getApplication(), TmplInfoVoiceActivity.class).putExtra("id", "");
        TmplInfoVoiceActivity both = Robolectric.buildActivity(TmplInfoVoiceActivity.class, intent).setup().get();
        type(both, R.id.et_tmplinfo_title, "短信加语音");
        chooseSign(both, 0);
        type(both, R.id.et_tmplinfo_content, "快递到了，取件码@1@");
        both.findViewById(R.id.btn_tmpl_save).performClick();
        // The combined screen also refuses to save without a recording, even when the title,
        // signature and content are filled in.
        assertEquals("您还未录制语音！", ShadowToast.getTextOfLatestToast());
        record(both.findViewById(R.id.layout_record_voice));
        both.findViewById(R.id.btn_tmpl_save).performClick();
        waitFor("upload", both::isFinishing);

        // the server keeps the recordings and passes both templates on review
        TmplActivity list = openList();
        // The two voice templates take positions 2 and 3 after the two earlier rows.
        waitFor("voice templates", () -> rows(list).getAdapter().getCount() == 4);
        assertEquals("语音通知", template(list, 2).getName());
        assertEquals("3", template(list, 3).getType());
        // Both new templates start out unreviewed, so the list is reloaded until each of them
        // shows status "2".
        refresh(list, () -> "2".equals(template(list, 2).getStatus()) && "2".equals(template(list, 3).getStatus()));
    }
}
