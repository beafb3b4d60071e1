package com.bratator.courier.ui;

import static com.bratator.courier.ui.LegacyScreens.login;
import static com.bratator.courier.ui.LegacyScreens.text;
import static com.bratator.courier.ui.LegacyScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import com.bratator.courier.R;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.testing.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Old screens nothing in the app opens: the old template list, the scan comparison, the conversation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class LegacyOldScreensTest {

    @Test
    public void oldTemplateListSendsTheNumbersSavedUnderATemplate() throws Exception {
        BackendServer server = TestBackend.start();
        try {
            login();
            // the home screen stores the balance the send rule checks
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("home data", () -> text(main.getWindow().getDecorView(), R.id.tv_ad).length() > 0);

            OldTmplActivity tmpls = Robolectric.buildActivity(OldTmplActivity.class).setup().get();
            ListView list = tmpls.findViewById(R.id.lv_tmpllist);
            waitFor("templates", () -> list.getAdapter().getCount() > list.getHeaderViewsCount());
            // The row is built by the adapter at the first position after the headers, not taken
            // from the list. send gets this row's view, and the count check at the end reads the
            // same row.
            View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
            View send = row.findViewById(R.id.ll_tmplitem_send);
            // The send view's tag is taken as the template id; concatenation turns it into a
            // String.
            String tmplId = "" + send.getTag();
            PhoneService phones = new PhoneService(tmpls);
            // Saves one number under that template id, so there is exactly one number to send.
            phones.addPhone(new PhoneInfo(null, "13912345678", "A", "1", "-", "1", tmplId));

            tmpls.send(send);
            // Sending first asks for confirmation in an AlertDialog, which is accepted here.
            AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("sent", () -> "发送成功！".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("0", text(row, R.id.tv_tmplitem_curnum));
            // After a successful send the row shows 0 and no numbers stay stored under the
            // template.
            assertTrue(phones.getAllPhonesByTmplID(tmplId).isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void compareHighlightsTheDifferingDigitsAndReturnsTheChoice() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // The compare screen's picture comes from the application's bitmap map under the key
        // "bitmap"; a 4x4 bitmap is enough.
        app.getBitmap().put("bitmap", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The two numbers differ only in their last digit: 8 against 9.
        Intent intent = new Intent().putExtra("phoneNew", "13812345678").putExtra("phoneLast", "13812345679")
                .putExtra("first", 10);
        ActivityController<CompareActivity> controller = Robolectric.buildActivity(CompareActivity.class, intent).setup();
        // a rotation keeps the picture
        controller.recreate();
        CompareActivity compare = controller.get();
        // The image view still holds a bitmap after the recreate.
        assertNotNull(((BitmapDrawable) ((ImageView) compare.findViewById(R.id.iv_compare)).getDrawable()).getBitmap());
        TextView last = compare.findViewById(R.id.tv_last_phone);
        // The last number is shown in groups of 3, 4 and 4: 13812345679 becomes "138 1234 5679".
        assertEquals("138 1234 5679", last.getText().toString());
        Spanned spans = (Spanned) last.getText();
        ForegroundColorSpan mark = spans.getSpans(0, spans.length(), ForegroundColorSpan.class)[0];
        // The first colour span covers only the differing digit, the final 9.
        assertEquals("9", spans.subSequence(spans.getSpanStart(mark), spans.getSpanEnd(mark)).toString());

        compare.findViewById(R.id.btn_last_select_left).performClick();
        assertTrue(compare.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(compare).getResultCode());
        // The left button finishes with RESULT_OK and puts "new" under delName.
        assertEquals("new", shadowOf(compare).getResultIntent().getStringExtra("delName"));
    }

    @Test
    public void conversationOpensAndCloses() {
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        // goBack is called with a null view and still finishes the screen.
        conversation.goBack(null);
        assertTrue(conversation.isFinishing());
    }
}
