/*
 * Drives the older HttpUtil/Volley client and the engine services TmplService, PhoneService and
 * MessageService against a local BackendServer that each test starts and stops. post sends a form
 * and waits for its JSON reply. Call wraps a service call and waits for whichever of its two
 * callbacks fires. Both wait by pumping the Robolectric main looper, where the replies are
 * delivered.
 */
package com.bratator.courier.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.android.volley.VolleyError;
import com.bratator.courier.domain.MessageInfo;
import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.domain.TmplInfo;
import com.bratator.courier.testing.TestBackend;
import com.bratator.courier.ui.MyApp;
import com.bratator.courier.util.BaseVolley;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The legacy app's calls through HttpUtil and the engine services, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class LegacyBackendTest {

    private BackendServer server;
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Arguments alternate key and value: form("a", "1", "b", "2") gives {a=1, b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> form(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    /**
     * Polls for up to 10 seconds, idling the main looper on each pass so queued callbacks run. On
     * timeout it returns null rather than failing.
     */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ref.get();
    }

    /**
     * An error is stored as an empty JSONObject so the wait ends at once; reading errcode from it
     * then throws JSONException.
     */
    private JSONObject post(String path, Map<String, String> params) throws InterruptedException {
        final AtomicReference<JSONObject> result = new AtomicReference<>();
        HttpUtil.doPost(context, path, path, params, new BaseVolley(context, BaseVolley.listener, BaseVolley.errorListener) {
            @Override
            public void onSuccess(JSONObject response) {
                result.set(response);
            }

            @Override
            public void onError(VolleyError error) {
                result.set(new JSONObject());
            }
        });
        return await(result);
    }

    /**
     * Fails the test unless errcode is 0, then returns the access token that the later calls send.
     */
    private String login() throws Exception {
        JSONObject r = post("/api/user/login",
                form("phone", "13800138000", "password", "123456", "platform", "1", "deviceid", ""));
        assertEquals(0, r.getInt("errcode"));
        return r.getString("accesstoken");
    }

    /** Calls an engine service and waits for its doHttpResult (data and map) or doHttpFailResult. */
    private abstract static class Call extends HttpUtil {
        /**
         * Success stores {data, map} and failure stores {null, null, data}, so a test that reads
         * index 0 after a failure gets null and throws when it uses it.
         */
        final AtomicReference<Object[]> outcome = new AtomicReference<>();

        @Override
        public <T> void doHttpResult(T data, Map<String, String> map) {
            outcome.set(new Object[]{data, map});
        }

        @Override
        public <T> void doHttpFailResult(T data) {
            outcome.set(new Object[]{null, null, data});
        }

        abstract void start();

        /**
         * start must issue the service call with this object as its callback. The result is null
         * if neither callback fires within 10 seconds.
         */
        Object[] run() throws InterruptedException {
            start();
            return await(outcome);
        }
    }

    @Test
    public void loginGivesAToken() throws Exception {
        assertFalse(login().isEmpty());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        JSONObject r = post("/api/user/login",
                form("phone", "13800138000", "password", "654321", "platform", "1", "deviceid", ""));
        assertNotEquals(0, r.getInt("errcode"));
        assertFalse(r.getString("errmsg").isEmpty());
        assertFalse(r.has("accesstoken"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sentNumbersAreChargedAndListed() throws Exception {
        final String token = login();
        final TmplService tmplService = new TmplService(context);
        Object[] tmpls = new Call() {
            void start() {
                tmplService.getPagedListByPage(form("accesstoken", token, "templatesVersion", "0"), this);
            }
        }.run();
        // The first listed template must have status "2"; its id goes into each number sent.
        final TmplInfo tmpl = ((List<TmplInfo>) tmpls[0]).get(0);
        assertEquals("2", tmpl.getStatus());

        // one valid mobile and one bad number, each with its pickup number
        final String mes = "{" + CommonUtil.getSendMsgStr(tmpl.getId(), Arrays.asList(
                new PhoneInfo(null, "13900000001", "A", "1", "-", "1", tmpl.getId()),
                new PhoneInfo(null, "1390000", "A", "1", "-", "2", tmpl.getId()))) + "}";
        final PhoneService phoneService = new PhoneService(context);
        Object[] sent = new Call() {
            void start() {
                phoneService.sendPhoneByTmplID(form("accesstoken", token, "mes", mes), this);
            }
        }.run();
        // The returned list is expected to be empty, even with the seven-digit number in the
        // batch.
        assertTrue(((List<String>) sent[0]).isEmpty());
        // 100 yuan = 100000 thousandths, less two texts at 50
        assertEquals("99900", ((Map<String, String>) sent[1]).get("money"));

        final MessageService messageService = new MessageService(context);
        Object[] listed = new Call() {
            void start() {
                messageService.getPagedListByPage(form("accesstoken", token, "date", "1", "status", "0",
                        "type", "1", "pageindex", "1", "platform", "1"), this);
            }
        }.run();
        // The test expects the bad number's record first and the good one's second.
        List<MessageInfo> records = (List<MessageInfo>) listed[0];
        assertEquals("2", ((Map<String, String>) listed[1]).get("total"));
        MessageInfo bad = records.get(0);
        MessageInfo good = records.get(1);
        // The record's number joins the PhoneInfo fields "A", "1", "-" and the pickup number "2"
        // into "A1-2".
        assertEquals("A1-2", bad.getNum());
        // Status "3" is expected for the seven-digit number and "1" for the valid one, whose text
        // carries its code "A1-1".
        assertEquals("3", bad.getStatus());
        assertEquals("1", good.getStatus());
        assertTrue(good.getContent().contains("A1-1"));
    }
}
