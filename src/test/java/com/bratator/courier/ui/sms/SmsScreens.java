package com.bratator.courier.ui.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.bratator.courier.bean.request.SmsRecordRequest;
import com.bratator.courier.bean.response.MessageRecord;
import com.bratator.courier.net.NetManager;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import com.bratator.courier.bean.BaseLiveResponse;
import com.bratator.courier.ui.base.AppScreens;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What the SMS screens' tests share on top of AppScreens: list rows, dialogs, results, the server's records. */
public final class SmsScreens {
    private SmsScreens() {
    }

    /** The row view at position of a list (laid out first, as a screen would be). */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Clicks the view id in row position of the list. */
    public static void clickInRow(RecyclerView list, int position, int id) {
        View v = id == 0 ? row(list, position) : row(list, position).findViewById(id);
        assertTrue(v.performClick());
        idle();
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", d);
        return d;
    }

    public static void clickIn(Dialog d, int id) {
        assertTrue(d.findViewById(id).performClick());
        idle();
    }

    public static String textIn(Dialog d, int id) {
        return ((android.widget.TextView) d.findViewById(id)).getText().toString();
    }

    public static void clickInDialog(int id) {
        assertTrue(dialog().findViewById(id).performClick());
        idle();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest androidx AlertDialog. */
    public static void alertButton(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    /** Hands what result activity finished with back to the activity that started it for a result. */
    public static void returnResult(Activity caller, Activity result) {
        assertTrue(result.isFinishing());
        ShadowActivity.IntentForResult started = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
            if (started == null && next.intent.getComponent().getClassName().equals(result.getClass().getName())) started = next;
        }
        assertNotNull("started for result", started);
        ShadowActivity r = shadowOf(result);
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(caller, started.requestCode, r.getResultCode(), r.getResultIntent());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The records the server holds for the logged-in user, newest first. */
    public static List<MessageRecord> serverRecords(String status) {
        SmsRecordRequest request = new SmsRecordRequest();
        request.setPageSize(100);
        request.setStatus(status);
        return NetManager.get().getSmsRecordList(request).blockingFirst().getResult().getSmsRecordList();
    }

    /** The SMS balance the server holds for the logged-in user. */
    public static int serverBalance() {
        AtomicReference<BaseLiveResponse<Integer>> answer = new AtomicReference<>();
        NetManager.getLiveData().accountRemains().observeForever(answer::set);
        AppScreens.waitFor("the balance", () -> answer.get() != null);
        return answer.get().getResult();
    }

    /** Like AppScreens.waitFor, but lets the main looper's clock run too (animations, delayed posts). */
    public static void waitTicking(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends one SMS per phone with the system template through the API (a bad phone fails). */
    public static void sendByApi(String... phones) {
        java.util.List<com.bratator.courier.bean.other.SmsSendItem> items = new java.util.ArrayList<>();
        for (String p : phones) {
            items.add(new com.bratator.courier.bean.other.SmsSendItem(p, "", 0, 99999L,
                    new com.bratator.courier.bean.other.SmsNumber(), "", false, false));
        }
        assertEquals(1, NetManager.get().sendSms(new com.bratator.courier.bean.request.SmsSendRequest(items)).blockingFirst().getStatus());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nextStarted(Activity from) {
        return shadowOf(from).peekNextStartedActivity();
    }
}
