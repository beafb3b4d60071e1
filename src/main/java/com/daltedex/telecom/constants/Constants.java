/*
 * Holds shared constants: server endpoint addresses, field numbers, key strings, result and call
 * codes, and the SDK version. The only logic is url, which lets a system property send any address
 * to another server at run time. The address constants themselves are fixed strings and are
 * rewritten only when callers pass them through url. Some constants are built from others, such as
 * the invite and report URLs and the SDK version.
 */
package com.daltedex.telecom.constants;

public class Constants {

    public static final int ID_FIELD = 1;
    public static final int NAME_FIELD = 2;
    public static final int ATTIBUTE_FIELD = 3;
    public static final int JOIN_TIMESTAMP_FIELD = 4;
    public static final int SILENT_FIELD = 5;

    public static final String CUSTOM_MSG_TYPE_TEXT = "CUSTOM_MSG_TYPE_TEXT";

    public static final String WS2_SERVER_ADDRESS = "ws2.vendor.example";
    public static final String ANDES_SERVER_ADDRESS = "andes.vendor.example";

    public static final String LOGIN_ADDRESS = "https://ws2.vendor.example/auth/login";
    public static final String VERIFICATION_ADDRESS = "https://ws2.vendor.example/auth/send_verification";
    public static final String URL_REMAIN_MINITES = "http://ws2.vendor.example:80/voip/account";
    public static final String URL_REMAIN_SMS = "http://ws2.vendor.example:80/sms/getremain";
    public static final String ALIYUN_PREFIX_ADDRESS_DIALER = "http://dialer.cdn.vendor.example";
    public static final String ALIYUN_PREFIX_ADDRESS_ANDES = "http://walkie-talkie.cdn.vendor.example";

    public static final String ACTIVATE_ADDRESS = "https://ws2.vendor.example/auth/activate";

    /**
     * The server base URL is a setting: the system property voip.baseUrl (e.g.
     * "http://127.0.0.1:8080/voip/") takes the place of an address's scheme and host; unset, the
     * address stays as given.
     */
    public static String url(String address) {
        String base = System.getProperty("voip.baseUrl");
        if (base == null || base.isEmpty()) {
            return address;
        }
        return base + address.replaceFirst("^[a-z]+://[^/]+/", "");
    }

    public static final String SERVICE_ADDRESS = "http://andes-sdk.vendor.example";
    /**
     * These four are constant expressions joined to SERVICE_ADDRESS at compile time, so changing
     * that address changes all of them.
     */
    public static final String URL_GEN_CODE = SERVICE_ADDRESS + "/invite/gen_code";
    public static final String URL_QUERY_CODE = SERVICE_ADDRESS + "/invite/query_code";
    public static final String URL_ACTIVATE = SERVICE_ADDRESS + "/activate";
    public static final String URL_BUG_REPORT_REQUEST = SERVICE_ADDRESS + "/user/upload_report";

    public static final String ANDES_PACKAGE_PREFIX = "com.daltedex.andes_sdk";

    public static final String ALIYUN_PREFIX_ADDRESS = "http://dialer.cdn.vendor.example";
    public static final String URL_ALIYUN_UPLOAD = "http://oss.aliyuncs.com/example-bucket/test/feedback/android/bibilog";

    public static final int DB_VERSION = 3;

    public static final String INVITE_CODE = "invite_code";
    public static final String TP_APPKEY = "tp_appkey";
    public static final String TP_APPSECRET = "tp_appsecret";
    public static final String TP_CALLBACKURL = "tp_callbackurl";
    public static final String TP_CHANNERLCODE = "tp_channelcode";
    public static final String IS_CREATE_CODE = "is-create-code";
    public static final String CONTENT_MESSAGE = "message";
    public static final String CONTENT_TYPE = "type";
    public static final String SOUND_FORMAT = "ilbc";
    public static final String STR_ENTER = "\n";
    public static final String EMPTY_STR = "";
    public static final String PUSH_MESSAGE = "push-message";

    public static final String ANDROID_OS_NAME = "Android";

    public static final String MESSAGE_TEXT = "text";
    public static final String MESSAGE_SENDER_ID = "senderId";
    public static final String DEFAULT_CHANNEL_CODE = "TouchPal";

    /**
     * START and MAX_PROGRESS bound a 0–100 range, while the failure results are negative and
     * SUCCESS is 200, so no outcome code falls inside that range.
     */
    public static final int START = 0;
    public static final int MAX_PROGRESS = 100;
    public static final int SUCCESS = 200;
    public static final int CANCEL = -2;
    public static final int FAILED = -1;
    public static final int NO_ENOUGH_SPACE = -3;

    public static final String RESULT = "result";
    public static final String DALTEDEX_APP_NAME = "daltedex.andes.android.sdk";

    public static final String PACKAGE_NAME = "com.daltedex.voipsdk";

    public static final String HUAWEI_PERMISSION_PACKAGE_NAME = "com.huawei.systemmanager";

    /**
     * A compile-time constant, so its value is copied into each class that uses it; those classes
     * need recompiling when BUILD_VERSION changes.
     */
    public static final String DALTEDEX_WALKIE_TALKIE_SDK_VERSION = BuildConstants.BUILD_VERSION;

    public static final int CALL_CODE_0 = 0;
    public static final int CALL_CODE_100 = 100;
    public static final int CALL_CODE_180 = 180;
    public static final int CALL_CODE_200 = 200;
    public static final int CALL_CODE_202 = 202;
    public static final int CALL_CODE_486 = 486;
    public static final int CALL_CODE_999 = 999;

    public static final int CALL_CODE_601 = 601;
    public static final int CALL_CODE_602 = 602;
    public static final int CALL_CODE_603 = 603;
    public static final int CALL_CODE_604 = 604;
    public static final int CALL_CODE_605 = 605;
    public static final int CALL_CODE_606 = 606;
    public static final int CALL_CODE_607 = 607;
    public static final int CALL_CODE_608 = 608;
    public static final int CALL_CODE_609 = 609;

    public static final String JOIN_GROUP_TYPE = "join-group-type";

    public static final String PREFIX_NET_FILE = "netfile-";


}
