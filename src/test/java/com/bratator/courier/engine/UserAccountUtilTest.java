/*
 * Checks that UserAccountUtil reports a login only while a saved user exists. There is none before
 * saveUserInfo, a second instance reads back the saved token, and there is none after logoff.
 */
package com.bratator.courier.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signed in means the saved user file exists where the app keeps its preferences. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountUtilTest {

    @Test
    public void loginStateFollowsTheSavedUserFile() {
        Context context = ApplicationProvider.getApplicationContext();
        UserAccountUtil util = new UserAccountUtil(context);
        assertFalse(util.hasLogin());
        assertNull(util.GetUserInfo());

        // UserInfo is an inner class, so it is created through an existing util.
        UserAccountUtil.UserInfo info = util.new UserInfo();
        info.setPhone("13800138000");
        info.setToken("tok");
        util.saveUserInfo(info);
        assertTrue(util.hasLogin());
        // A new UserAccountUtil reads the token back, so the value comes from storage, not from
        // the first instance's fields.
        assertEquals("tok", new UserAccountUtil(context).GetUserInfo().getToken());

        assertTrue(util.logoff());
        assertFalse(util.hasLogin());
    }
}
