/*
 * Constant key names for values stored through PrefEssentialUtil. In the SDK, AUTH_TOKEN and
 * PASSWORD together decide whether initialization activates the device or re-registers an account.
 * PHONE_NUMBER supplies the number for that re-registration, ACCOUNT_USER_ID is rewritten on each
 * registration, and CID carries the current call id between the call-control methods. Readers and
 * writers must use the same constant, because a misspelled literal key would quietly read the
 * default value instead.
 */
package com.daltedex.telecom.preference;

public class PrefEssentialKeys {

    public static final String APK_FIRST_INSTALL_TIME = "apk_first_install_time";
    public static final String APK_FIRST_INSTALL_VERSION = "apk_first_version";
    public static final String APK_VERSION = "apk_version";
    public static final String APK_LAST_VERSION = "apk_last_version";

    public static final String CHANNEL_CODE = "channel_code";
    public static final String APP_KEY = "app_key";
    public static final String APP_VERSION = "app_version";

    public static final String PHONE_NUMBER = "phone_number";

    public static final String COOKIE = "cookie";
    /**
     * Replaced with a new 15-digit random string by every registerVoipAccount call, and set to an
     * empty string by logoutAccount.
     */
    public static final String ACCOUNT_USER_ID = "account_user_id";
    public static final String AUTH_TOKEN = "auth_token";
    /**
     * Must be non-empty, together with AUTH_TOKEN, for isVoipLogin to return true; logoutAccount
     * clears it but leaves AUTH_TOKEN in place.
     */
    public static final String PASSWORD = "password";

    public static final String PUBLIC_KEY = "wt_public_key";
    public static final String PRIVATE_KEY = "wt_private_key";

    public static final String SEATTLE_ACCESS_TOKEN = "seattle_tp_access_token";
    public static final String SEATTLE_SECRET = "seattle_tp_secret";
    public static final String SEATTLE_COOKIE = "seattle_tp_cookie";
    public static final String SEATTLE_TICKET = "seattle_tp_ticket";
    public static final String SEATTLE_VOIP_COOKIE = "seattle_voip_cookie";

    public static final String TOKEN_VALUE = "token_value";
    public static final String VERIFIED = "verified";

    /**
     * Stored as an int; readers use -1 as the default when no call id has been saved.
     */
    public static final String CID = "cid";

    public static final String BAKER_MESSAGE_VERSION = "baker_message_version";

    public static final String ESSENTIAL_VERSION = "essential_version";

    public static final String ENABLE_PRIVACY = "enable_privacy";

    public static final String TOUCHPAL_PHONENUMBER_ACCOUNT = "touchpal_phonenumber_account";

    public static final String NEED_SHOW_LANDING_PAGE = "need_show_landing_page";

    public static final String GCM_PUSH_TOKEN = "gcm_push_token";
    public static final String GETUI_PUSH_TOKEN = "getui_push_token";
    public static final String HUAWEI_PUSH_TOKEN = "huawei_push_token";
    public static final String XIAOMI_PUSH_TOKEN = "xiaomi_push_token";
    public static final String MEIZU_PUSH_TOKEN = "meizu_push_token";
}
