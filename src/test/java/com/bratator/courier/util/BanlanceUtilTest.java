package com.bratator.courier.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.bratator.courier.engine.UserAccountUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Balance in thousandths of a yuan: a text costs 50 after the free ones, a voice call 60. */
@RunWith(RobolectricTestRunner.class)
public class BanlanceUtilTest {

    private UserAccountUtil.UserInfo user(String balance, String gifts) {
        UserAccountUtil.UserInfo info = new UserAccountUtil(ApplicationProvider.getApplicationContext()).new UserInfo();
        info.setBalance(balance);
        info.setGiftCount(gifts);
        return info;
    }

    @Test
    public void freeTextsFirstThenFiftyEach() {
        // 12 texts, 2 free: 10 x 50 = 500
        assertTrue(BanlanceUtil.checkAccount(user("500", "2"), "1", 12));
        assertFalse(BanlanceUtil.checkAccount(user("499", "2"), "1", 12));
        // more free texts than numbers costs nothing
        assertTrue(BanlanceUtil.checkAccount(user("0", "20"), "1", 3));
        // voice is never free: 3 x 60, text part free
        assertFalse(BanlanceUtil.checkAccount(user("179", "20"), "3", 3));
        assertTrue(BanlanceUtil.checkAccount(user("180", "20"), "3", 3));
    }

    @Test
    public void sendAllAddsEveryTemplateType() {
        Map<String, Integer> sizes = new HashMap<>();
        sizes.put("1", 4);
        sizes.put("2", 2);
        sizes.put("3", 1);
        // texts (4 + 1 - 1 free) x 50 = 200, voice (2 + 1) x 60 = 180
        assertTrue(BanlanceUtil.checkAllSend(user("380", "1"), sizes));
        assertFalse(BanlanceUtil.checkAllSend(user("379", "1"), sizes));
    }
}
