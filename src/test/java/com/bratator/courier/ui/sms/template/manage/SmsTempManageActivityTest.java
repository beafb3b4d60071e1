/*
 * Exercises the template management screen against a backend whose template review takes 1000 ms.
 * Templates that setup needs are created straight through NetManager rather than the UI. One test
 * walks a single account through the whole flow. The list shows an API-created template containing
 * a link as unusable, with a reason. Adding a template checks title filtering, the sign choice,
 * the length counter and label insertion, and compares what the server stored. The test then
 * retitles and edits templates, sets a usable default, and deletes one to reach the 100-template
 * limit. openEdit and the inline wait in the test keep tapping the sign field until SmsSignDialog
 * is showing, and leave that dialog open.
 */
package com.bratator.courier.ui.sms.template.manage;

import static com.bratator.courier.ui.base.AppScreens.*;
import static com.bratator.courier.ui.sms.SmsScreens.*;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.bean.request.EditTemplateRequest;
import com.bratator.courier.bean.response.SmsTempItem;
import com.bratator.courier.net.NetManager;
import com.bratator.courier.ui.main.MainActivity;
import com.bratator.courier.ui.sms.template.neworedit.SmsSignDialog;
import com.bratator.courier.ui.sms.template.neworedit.SmsTempNewEditActivity;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Template management from Home: list and status, add (title rules, sign, labels, counter), edit, delete, default, the 100 limit. */
@RunWith(RobolectricTestRunner.class)
public class SmsTempManageActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        System.setProperty("backend.app.reviewDelayMs", "1000");
        server = startBackend();
        System.clearProperty("backend.app.reviewDelayMs");
        register("13800000081", "qa7x9k2m");
        loginAs("13800000081", "qa7x9k2m");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void create(String title, String content) {
        SmsTempItem t = new SmsTempItem(title, "蜂达达", content, 0L, "", "", "", 0, 0, 0L, 0);
        // blockingFirst waits on the test thread for the response; a status of 1 is taken as
        // success.
        assertEquals(1, NetManager.get().editTemplate(new EditTemplateRequest("create", t)).blockingFirst().getStatus());
    }

    /**
     * The server's current list, read synchronously to compare with what the UI saved.
     */
    private static List<SmsTempItem> serverTemplates() {
        return NetManager.get().getTemplateList().blockingFirst().getResult().getList();
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static SmsTempNewEditActivity openEdit(SmsTempManageActivity manage, int position, int id) {
        clickInRow(manage.findViewById(R.id.template_manage_recycler_view), position, id);
        SmsTempNewEditActivity edit = (SmsTempNewEditActivity) follow(manage);
        // Each attempt taps the sign field again until the sign dialog is the latest dialog and
        // showing. Callers must dismiss it afterwards.
        waitFor("the signs", () -> {
            click(edit, R.id.sms_template_sign_tv);
            return ShadowDialog.getLatestDialog() instanceof SmsSignDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        return edit;
    }

    @Test
    public void addEditDeleteAndSetTheDefault() throws Exception {
        create("链接模板", "详见www.example.com");
        // Waits out the review delay, so the list shows a reviewed status rather than pending.
        Thread.sleep(1000);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.home_send_template_rl);
        SmsTempManageActivity manage = (SmsTempManageActivity) follow(main);
        RecyclerView list = manage.findViewById(R.id.template_manage_recycler_view);
        // Two templates: the account's existing usable one in row 0, plus the new one.
        waitFor("the list", () -> "共 2 个模板".equals(text(manage, R.id.template_manage_count_tv)));
        assertEquals("可用", rowText(list, 0, R.id.item_temp_manage_status_tv));
        assertEquals("不可用", rowText(list, 1, R.id.item_temp_manage_status_tv));
        assertEquals("模板内容不能包含链接", rowText(list, 1, R.id.item_temp_manage_reason_tv));

        // add: title without spaces or emoji, 8 at most; a sign; both labels as pictures
        click(manage, R.id.template_manage_add_btn);
        SmsTempNewEditActivity add = (SmsTempNewEditActivity) follow(manage);
        waitFor("the signs", () -> {
            click(add, R.id.sms_template_sign_tv);
            return ShadowDialog.getLatestDialog() instanceof SmsSignDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        // Picks the second sign in the dialog's list.
        clickInRow(dialog().findViewById(R.id.sms_sign_recycler_view), 1, 0);
        assertEquals("快递驿站", text(add, R.id.sms_template_sign_tv));
        EditText title = add.findViewById(R.id.sms_template_title_et);
        // Keys are appended one at a time, as typing would. The space and the emoji are dropped,
        // and input stops at 8 characters: 新模板 plus 一 to 五 makes 8, so 六 is refused.
        for (String key : new String[]{"新", " ", "模", "板", "\uD83D\uDE00", "一", "二", "三", "四", "五", "六"}) title.getText().append(key);
        assertEquals("新模板一二三四五", text(add, R.id.sms_template_title_et));

        EditText content = add.findViewById(R.id.sms_template_content_et);
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 130; i++) longText.append('字');
        // 130 characters are cut to 114. The counter shows 120 over a limit of 70, and the "more"
        // hint appears.
        content.setText(longText);
        assertEquals(114, content.length());
        assertEquals("120/70", text(add, R.id.sms_template_content_count_tv));
        assertEquals(View.VISIBLE, add.findViewById(R.id.sms_template_content_more_tv).getVisibility());
        click(add, R.id.sms_template_label_number_tv);
        // A label cannot be added while the content is over the limit.
        assertEquals("字数过多，不可添加标签", ShadowToast.getTextOfLatestToast());

        content.setText("包裹到了请凭");
        // Moves the cursor to the end, so the label is inserted after the typed text.
        content.setSelection(content.length());
        click(add, R.id.sms_template_label_number_tv);
        content.getText().append("取件，电话");
        content.setSelection(content.length());
        click(add, R.id.sms_template_label_mobile_tv);
        // Each label may appear only once, so a second number label is refused with a toast.
        click(add, R.id.sms_template_label_number_tv);
        assertEquals("标签只能添加一个！", ShadowToast.getTextOfLatestToast());
        assertEquals(2, content.getText().getSpans(0, content.length(), ImageSpan.class).length);
        // In both counter checks the counter shows 6 more than the content's weighted length. Here
        // that is 6 + 7 + 5 + 11 = 29, since the number label weighs 7 and the phone label 11,
        // plus 6, giving 35.
        assertEquals("35/70", text(add, R.id.sms_template_content_count_tv));
        assertEquals(View.GONE, add.findViewById(R.id.sms_template_content_more_tv).getVisibility());
        click(add, R.id.sms_template_submit_btn);
        waitFor("the saved template", add::isFinishing);
        returnResult(manage, add);
        waitFor("the new list", () -> "共 3 个模板".equals(text(manage, R.id.template_manage_count_tv)));
        // The new template is appended as row 2 and stays pending until reviewed.
        assertEquals("待审", rowText(list, 2, R.id.item_temp_manage_status_tv));
        SmsTempItem saved = serverTemplates().get(2);
        assertEquals("新模板一二三四五", saved.getTitle());
        assertEquals("快递驿站", saved.getSign());
        // The picture labels are stored as ${goodsNumber} and ${phone} placeholders.
        assertEquals("包裹到了请凭${goodsNumber}取件，电话${phone}", saved.getContent());

        // once reviewed, a new title alone keeps the labels as they were
        waitFor("the review", () -> serverTemplates().get(2).getStatus() != 0);
        SmsTempNewEditActivity retitle = openEdit(manage, 2, R.id.item_temp_manage_edit_iv);
        // Closes the sign dialog that openEdit leaves open.
        dialog().dismiss();
        type(retitle, R.id.sms_template_title_et, "新模板");
        click(retitle, R.id.sms_template_submit_btn);
        waitFor("the retitled template", retitle::isFinishing);
        returnResult(manage, retitle);
        // Loading the labels back as pictures and saving again must give the same placeholders.
        assertEquals("包裹到了请凭${goodsNumber}取件，电话${phone}", serverTemplates().get(2).getContent());

        // edit the unusable one
        SmsTempNewEditActivity edit = openEdit(manage, 1, R.id.item_temp_manage_edit_iv);
        dialog().dismiss();
        assertEquals("链接模板", text(edit, R.id.sms_template_title_et));
        type(edit, R.id.sms_template_content_et, "请到驿站取件");
        click(edit, R.id.sms_template_submit_btn);
        waitFor("the edited template", edit::isFinishing);
        returnResult(manage, edit);
        assertEquals("请到驿站取件", serverTemplates().get(1).getContent());
        // An edited template goes back to pending review.
        waitFor("the list after the edit", () -> "待审".equals(rowText(list, 1, R.id.item_temp_manage_status_tv)));

        // the default: only a usable template may be chosen
        click(manage, R.id.bar_right_text_tv);
        assertEquals("确认", text(manage, R.id.template_manage_add_btn));
        clickInRow(list, 1, R.id.item_temp_manage_view);
        // A template still in review is refused as the default.
        assertEquals("模板审核中，审核通过后才能设为默认模板", ShadowToast.getTextOfLatestToast());
        clickInRow(list, 0, R.id.item_temp_manage_view);
        click(manage, R.id.template_manage_add_btn);
        waitForToast("设置成功");
        // The server identifies the chosen row-0 template by id 99999.
        assertEquals(99999L, NetManager.get().getDefaultTemplate().blockingFirst().getResult().getTemplateId());

        // delete the new one; with the server at 101 the list then holds 100, and adding is refused
        for (int i = 0; i < 98; i++) create("批量" + i, "您的快递到了");
        clickInRow(list, 2, R.id.item_temp_manage_delete_iv);
        alertButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the list after delete", () -> "共 100 个模板".equals(text(manage, R.id.template_manage_count_tv)));
        assertEquals(100, serverTemplates().size());
        click(manage, R.id.template_manage_add_btn);
        // With the list at 100, adding is refused before the add screen opens.
        assertEquals("不可新增，模板个数已达上限", ShadowToast.getTextOfLatestToast());
    }
}
