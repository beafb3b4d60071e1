/*
 * Exercises the local stores of PhoneService, TmplService and CallInfoService on Robolectric's
 * SQLite. Numbers are split by template id: an empty or null id counts as free, and any other id
 * files the number under that template.
 */
package com.bratator.courier.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.bratator.courier.domain.CallInfo;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.domain.TmplInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The greenDAO store of the send screen, on a real SQLite database. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Records differ only in number and template id; the other fields are fixed.
     */
    private static PhoneInfo phone(String number, String tmplid) {
        return new PhoneInfo(null, number, "A", "1", "-", "1", tmplid);
    }

    @Test
    public void freeAndSavedNumbersSplitTheTable() {
        PhoneService service = new PhoneService(context);
        PhoneInfo empty = phone("13800000001", "");
        PhoneInfo none = phone("13800000002", null);
        PhoneInfo saved = phone("13800000003", "7");
        service.addPhone(empty);
        service.addPhone(none);
        service.addPhone(saved);

        // Both the "" and the null template id count as free; the "7" row does not.
        List<PhoneInfo> free = service.getAllPhones();
        assertEquals(2, free.size());
        assertEquals("newest first", none.getId(), free.get(0).getId());
        List<PhoneInfo> tmpl = service.getAllTmplPhones();
        assertEquals(1, tmpl.size());
        assertEquals("13800000003", tmpl.get(0).getPhone());
        // the id as text, as the screens pass it
        assertEquals("13800000001", service.getPhoneByID(String.valueOf(empty.getId())).getPhone());

        // Removes only the free numbers; the saved one stays under "7" until delPhonesByTmplID.
        service.delNoTmplPhones();
        assertTrue(service.getAllPhones().isEmpty());
        assertEquals(1, service.getAllPhonesByTmplID("7").size());
        service.delPhonesByTmplID("7");
        assertTrue(service.getAllTmplPhones().isEmpty());
    }

    @Test
    public void templateKeepsItsStringKeyAndOrder() {
        TmplService service = new TmplService(context);
        TmplInfo info = new TmplInfo();
        // The key is a string rather than a generated number, and the template reads back by that
        // string.
        info.setId("t-1");
        info.setName("取件");
        info.setContent("取件码@1@");
        info.setStatus("2");
        info.setOrder("3");
        info.setType("1");
        info.setSignID(5);
        info.setSignName("菜鸟驿站");
        service.addTmpl(info);

        TmplInfo read = service.getTmplByID("t-1");
        assertEquals("3", read.getOrder());
        assertEquals(5, read.getSignID());
        // An unknown id gives null, not an exception.
        assertNull(service.getTmplByID("t-2"));
        read.setStatus("4");
        service.updateTmpl(read);
        // getTmpl returns a list, and the update reads back through it as status "4".
        assertEquals("4", service.getTmpl("t-1").get(0).getStatus());
    }

    @Test
    public void callHistoryNewestFirstAndUnconnectedPart() {
        CallInfoService service = new CallInfoService(context);
        CallInfo missed = new CallInfo();
        missed.setPhone("13800000001");
        missed.setState(false);
        missed.setStartTime(1000L);
        missed.setCallTime(0);
        CallInfo talked = new CallInfo();
        talked.setPhone("13800000002");
        talked.setState(true);
        talked.setStartTime(2000L);
        talked.setCallTime(61000L);
        service.insert(missed);
        service.insert(talked);

        List<CallInfo> all = service.selectAll();
        // Newest first by start time, so the call at 2000 comes before the one at 1000.
        assertEquals("13800000002", all.get(0).getPhone());
        // The call length reads back as a Long: 61000 ms, one minute and one second.
        assertEquals(61000L, all.get(0).getCallTime().longValue());
        // Only calls with state false are returned, here the one with no call time.
        List<CallInfo> part = service.selectPart();
        assertEquals(1, part.size());
        assertFalse(part.get(0).getState());
    }
}
