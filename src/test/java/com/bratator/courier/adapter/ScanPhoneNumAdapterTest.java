/*
 * Checks that scanning the same number a second time puts it in MyApp's shared repeat set. It also
 * checks that deleting the repeat row clears the mark and renumbers the record left in the
 * PhoneService store.
 */
package com.bratator.courier.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.ui.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Scanned numbers: the app-wide set of repeated numbers and the pickup numbering. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class ScanPhoneNumAdapterTest {

    @Test
    public void repeatIsMarkedUntilOneCopyIsLeftAndNumberingStepsBack() {
        Context context = ApplicationProvider.getApplicationContext();
        // The set is held by the application object, so this test reads the adapter's marks
        // through it.
        Set<String> repeats = ((MyApp) context).getRepeatSet();
        PhoneService store = new PhoneService(context);
        PhoneInfo first = new PhoneInfo(null, "13800000001", "A", "1", "-", "1", "");
        store.addPhone(first);
        List<PhoneInfo> shown = new ArrayList<>();
        shown.add(first);
        ScanPhoneNumAdapter adapter = new ScanPhoneNumAdapter(context, new TextView(context), shown);

        // Same number as the first record, with pickup number "2" instead of "1".
        PhoneInfo again = new PhoneInfo(null, "13800000001", "A", "1", "-", "2", "");
        store.addPhone(again);
        adapter.addPhoneNum(again);
        assertTrue(repeats.contains("13800000001"));

        // removing the second row leaves one copy, and the newest number takes the freed number
        adapter.delSamePhone(1);
        assertFalse(repeats.contains("13800000001"));
        // The store keeps one row, under the second record's id, now numbered "1" instead of "2".
        assertEquals("1", store.getPhoneByID(String.valueOf(again.getId())).getNotwo());
        assertEquals(1, store.getAllPhones().size());
    }
}
