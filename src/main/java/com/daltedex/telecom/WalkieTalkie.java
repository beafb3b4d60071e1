/*
 * Static facade for a calling, push-to-talk group and messaging SDK: the host app calls these
 * methods and each one checks its arguments, then usually checks the SDK state, the network or
 * that the MicroCallManager singleton exists, before delegating to MicroCallManager,
 * MessageManager or GroupCallActionManager. Process-wide state lives in static fields: the
 * application context, the app callback, the sState init state and the initializing flag.
 * initialize must run first; it stores the context and callback and, from STATE_NEED_INIT, starts
 * the looop setup. setAccount stores credentials in preferences and starts SIP. Many group, talk
 * and push calls return early unless sState is STATE_ONLINE, which within this class only setState
 * can assign.
 */
package com.daltedex.telecom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.daltedex.looop.LooopLA;
import com.daltedex.looop.SockAddr;
import com.daltedex.telecom.actionmanager.engine.StateEngine;
import com.daltedex.telecom.actionmanager.groupcall.GroupCallActionManager;
import com.daltedex.telecom.actionmanager.groupcall.GroupStatus;
import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.looop.ProxyProvider;
import com.daltedex.telecom.pivot.MessageManager;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.CryptoUtil;
import com.daltedex.telecom.utils.NetworkUtil;
import com.daltedex.telecom.utils.PackageUtil;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import android.text.TextUtils;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;
import com.daltedex.telecom.voip.util.LogUtil;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds no instance state; every member is static, so all callers share one SDK session per
 * process.
 */
public class WalkieTalkie {
    private static final String TAG = "WalkieTalkie";

    /**
     * Set to true by initLooop and realInitialize, and cleared only through setInitializing. While
     * it is true, initialize returns right after storing the context, before the callback is
     * saved.
     */
    private static Boolean initializing = false;
    /**
     * Starts at STATE_NEED_INIT. initialize moves it to STATE_NEED_USER when no user id is stored,
     * logout resets it to STATE_NEED_INIT, and setState assigns any other value; isStateOnline
     * compares against it.
     */
    private static int sState = WalkieTalkie.STATE_NEED_INIT;

    /**
     * Holds the application context taken from the argument to initialize rather than the caller's
     * own context, so the static field keeps a process-wide context; it is null until initialize
     * passes its null checks.
     */
    private static Context sContext = null;
    /**
     * Stays null until an initialize call gets past the initializing and appKey checks; logout,
     * quitGroup and joinGroup test it for null before calling it.
     */
    private static IWalkieTalkieCallback sCallback = null;

    /**
     * These pair with CALL_STATUS_IDLE, TALKING and DISCONNECTED further down to give the status
     * range 1 to 5, with -1 as unknown; getCallStatus also returns -1 when no MicroCallManager
     * instance exists.
     */
    public static final int CALL_STATUS_UNKNOWN = -1;
    public static final int CALL_STATUS_CALLING = 2;
    public static final int CALL_STATUS_RINGING = 3;

    /**
     * Make call options
     */
    public static final String CALL_KEY_PEER        = "peer";
    public static final String CALL_KEY_VIDEO       = "video";
    public static final String CALL_KEY_MODE        = "mode";
    public static final String CALL_KEY_EXTRA       = "extra_param";

    public static final String INV_DOMAIN_NORMAL = "phone.example";
    public static final String INV_DOMAIN_HR = "hr.phone.example";

    public static final String CALL_TYPE_HEADER_NAME = "X-Call-Type";

    /**
     * Init state of the SDK
     */
    public static final int STATE_ONLINE = 0;
    /**
     * Together with STATE_ONLINE these are the possible values of sState and of getInitState; only
     * STATE_ONLINE (0) passes isStateOnline.
     */
    public static final int STATE_OFFLINE = 1;
    public static final int STATE_NEED_USER = 2;
    public static final int STATE_NEED_INIT = 3;

    /**
     * Values for the groupType argument of both createGroup overloads, which forward it unchanged
     * to MicroCallManager.makeGroup.
     */
    public static final int GROUP_TYPE_INVALID = -1;
    public static final int GROUP_TYPE_ORDINARY = 0;
    public static final int GROUP_TYPE_CHAT_GROUP = 1;

    /**
     * Begin of chat message definition
     */
    public static final int MESSAGE_TYPE_USER_DEFINED = 100;
    /**
     * Same value as MESSAGE_TYPE_USER_DEFINED, so a check against either name matches the same
     * messages.
     */
    public static final int MESSAGE_TYPE_USER_DEFINE = 100;

    public static final String GROUP_MESSAGE_INDEX = "index";
    public static final String GROUP_MESSAGE_TYPE = "type";
    public static final String GROUP_MESSAGE_TIME = "time";
    public static final String GROUP_MESSAGE_TEXT = "text";
    public static final String GROUP_MESSAGE_GENERATORS = "generators";
    public static final String GROUP_MESSAGE_SEND_STATUS = "send_status";
    public static final String GROUP_MESSAGE_SOUND_ID = "sound-id";
    public static final String GROUP_MESSAGE_FORMAT = "format";
    public static final String GROUP_MESSAGE_DURATION = "duration";
    public static final int MESSAGE_TYPE_NONE = 0;
    public static final int MESSAGE_TYPE_ONLINE = 1;
    public static final int MESSAGE_TYPE_OFFLINE = 2;
    public static final int MESSAGE_TYPE_JOIN = 3;
    public static final int MESSAGE_TYPE_QUIT = 4;
    public static final int MESSAGE_TYPE_AT = 5;
    //new definition
    public static final int MESSAGE_TYPE_REAL_TIME_SOUND = 31;
    public static final int MESSAGE_TYPE_ASYNC_SOUND = 32;
    public static final int MESSAGE_TYPE_LOCAL_MESSAGE = 101;
    public static final int MESSAGE_TYPE_PLAIN_TEXT = 33;
    public static final int MESSAGE_TYPE_PLAIN_PICTURE = 34;
    public static final String GROUP_MEMBERS = "members";
    public static final String GROUP_MEMBERS_ID = "id";
    public static final String GROUP_MEMBERS_STATE = "state";
    public static final String GROUP_MEMBERS_STATE_ONLINE = "online";
    public static final String GROUP_MEMBERS_STATE_OFFLINE = "offline";
    public static final String GROUP_TYPE = "group_type";

    /**
     * send status
     */
    public static final int UNDEFINE = 0;
    /**
     * UNDEFINE 0 through RECVED 6 are integer send and receive states; the three strings that
     * follow are text forms for the sending side only, with no string for the receive states.
     */
    public static final int UNSENT = 1;
    public static final int SENDING = 2;
    public static final int SENT = 3;
    public static final int UNRECV = 4;
    public static final int RECVING = 5;
    public static final int RECVED = 6;
    public static final String MESSAGE_SEND_STATUS_SENDING = "sending";
    public static final String MESSAGE_SEND_STATUS_SENT = "sent";
    public static final String MESSAGE_SEND_STATUS_FAILED = "failed";

    /**
     * App status
     */
    public static final int APP_STATUS_FOREGROUND = 1;
    /**
     * setAppStatus sends the foreground broadcast only for APP_STATUS_FOREGROUND; any other value,
     * not just 2, sends the background broadcast.
     */
    public static final int APP_STATUS_BACKGROUND = 2;

    /**
     * Call type
     */
    public static final int UNKNOWN_CALL = -1;
    // Microcall between subscribers
    public static final int MICRO_CALL = 1;
    // Free call between T9 devices
    public static final int FREE_CALL = 2;
    // Video call between subscribers
    public static final int VIDEO_CALL = 3;
    // C2P to C2C call
    public static final int C2PTOC2C_CALL = 4;

    /**
     * Call status
     */
    public static final int CALL_STATUS_IDLE = 1;
    public static final int CALL_STATUS_TALKING = 4;
    public static final int CALL_STATUS_DISCONNECTED = 5;

    //call key declarations
    public static final String CALL_KEY_CALLID = "call_id";
    /**
     * Keys for call event data. CALL_FROM_NONE (-1) equals the value getCallFrom returns when no
     * MicroCallManager instance exists.
     */
    public static final String CALL_KEY_REASON = "reason";
    public static final String CALL_KEY_PEERID = "peer_id";
    public static final String CALL_KEY_ERROR_CODE = "error_code";
    public static final String CALL_KEY_CODE = "code";
    public static final int CALL_FROM_NONE = -1;
    public static final int CALL_FROM_SELF = 1;
    public static final int CALL_FROM_PEER = 2;

    /**
     * Hang-up reason codes for the code argument of hangUpCall, which forwards them unchanged.
     */
    public static final int CODE_USER_HANGUP = 1;
    public static final int CODE_BUSY_EVERYWHERE = 2;
    public static final int CODE_NOT_ACCEPTABLE = 3;
    public static final int CODE_CALLBACK = 4;
    public static final int CODE_NO_RTP = 5;
    public static final int CODE_NETWORK_DISCONNECTED = 6;

    //options
    public static final int OPTION_UNKNOWN = -1;
    /**
     * Integer option keys. setOption and setCallOption pass the key they receive unchanged to
     * MicroCallManager, so these values must match what it accepts.
     */
    public static final int OPTION_VIDEO_ORIENT = 1;
    public static final int OPTION_VIDEO_RESOLUTION = 2;
    public static final int OPTION_VIDEO_FPS = 3;
    public static final int OPTION_VIDEO_BITRATE = 4;
    public static final int OPTION_VIDEO_SWITCH_CAMERA = 5;
    public static final int OPTION_AUDIO_MUTE = 6;
    public static final int OPTION_AUDIO_SPEAKER = 7;
    public static final int OPTION_DEBUG_BAKER_SERVER = 8;
    public static final int OPTION_LOG_SWITCH = 99;
    public static final int CALL_OPTION_VIDEO_PREVIEW = 10001;
    public static final int CALL_OPTION_VIDEO_REMOTEVIEW = 10002;

    /**
     * These keys sit above 65536 (0x10000), apart from the public option keys: the audio ones run
     * from 0x10001 to 0x10007 and the debug ones from 0x10010 to 0x10013.
     */
    public static final int INNER_OPTION_AUDIO_DEV_AEC = 65538;
    public static final int INNER_OPTION_AUDIO_DEV_AEC_LATENCY = 65539;
    public static final int INNER_OPTION_AUDIO_DEV_DEFAULT = 65537;
    public static final int INNER_OPTION_AUDIO_DEV_AGC = 65541;
    public static final int INNER_OPTION_AUDIO_DEV_NS = 65540;
    public static final int INNER_OPTION_AUDIO_DEV_AGC_GAIN = 65542;
    public static final int INNER_OPTION_AUDIO_DEV_AGC_GAIN_PLAYBACK = 65543;
    public static final int INNER_OPTION_DEBUG_POSTMAN = 65552;
    public static final int INNER_OPTION_DEBUG_POSTKID = 65553;
    public static final int INNER_OPTION_DEBUG_RX_LOST = 65554;
    public static final int INNER_OPTION_DEBUG_TX_LOST = 65555;


    //VIDEO
    //camera
    public static final int VIDEO_CAMERA_UNKNOWN = -1;
    public static final int VIDEO_CAMERA_FRONT = 1;
    public static final int VIDEO_CAMERA_BACK  = 2;
    //resolution
    public static final int VIDEO_RESOLUTION_UNKNOWN = -1;
    /**
     * Resolution identifiers 1 to 9, with -1 meaning unknown.
     */
    public static final int VIDEO_RESOLUTION_240x320 = 1;
    public static final int VIDEO_RESOLUTION_360x480 = 2;
    public static final int VIDEO_RESOLUTION_480x640 = 3;
    public static final int VIDEO_RESOLUTION_288x288 = 4;
    public static final int VIDEO_RESOLUTION_480x480 = 5;
    public static final int VIDEO_RESOLUTION_720x720 = 6;
    public static final int VIDEO_RESOLUTION_270x480 = 7;
    public static final int VIDEO_RESOLUTION_432x768 = 8;
    public static final int VIDEO_RESOLUTION_720x1280 = 9;
    //rotation
    public static final int VIDEO_ORIENT_UNKNOWN = -1;
    public static final int VIDEO_ORIENT_NATURAL = 1;
    public static final int VIDEO_ORIENT_ROTATE_90DEG = 2;
    public static final int VIDEO_ORIENT_ROTATE_180DEG = 3;
    public static final int VIDEO_ORIENT_ROTATE_270DEG = 4;

    //message type keys
    public static final int MESSAGE_TYPE_KEY_TEXT = 33;
    public static final int MESSAGE_TYPE_KEY_PICTURE = 34;
    public static final int MESSAGE_TYPE_KEY_ASYNC_VOICE = 32;
    public static final int MESSAGE_TYPE_KEY_RESOURCE = 81;

    /**
     * push type declaration
     */
    public static final int PUSH_TOKEN_TYPE_XIAOMI = 10000;
    /**
     * Values for the tokenType argument of setThirdPartyPushToken, which forwards the number
     * unchanged to MicroCallManager.setPushToken.
     */
    public static final int PUSH_TOKEN_TYPE_HUAWEI = 10001;
    public static final int PUSH_TOKEN_TYPE_MEIZU = 10002;

    /**
     * 0x23 is 35, the next number after MESSAGE_TYPE_PLAIN_PICTURE (34).
     */
    public static final int MESSAGE_TYPE_GPS_LOCATION = 0x23;

    /**
     * Create self credential for current user
     *
     * @return public key of current user
     */
    public static String createCredential() {
        // The key is not returned by generateKey; it is read back from the wt_public_key
        // preference afterwards, so if nothing is stored there the method returns an empty string.
        TLog.i(TAG, "createCredential execute!");
        CryptoUtil.generateKey(true);
        return PrefEssentialUtil.getKeyString("wt_public_key", "");
    }

    /**
     * Returns null until initialize has stored the application context.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Returns null before the first initialize that gets past its checks, so callers must test the
     * result.
     */
    public static IWalkieTalkieCallback getCallback() {
        return sCallback;
    }

    /**
     * Initialize Walkie Talkie service
     *
     * @param context   host app context
     * @param appKey    app key
     * @param callback  callback implementation from app
     */
    public static void initialize(Context context, String appKey, IWalkieTalkieCallback callback) {
        //Start the log service at starter
        LogUtil.initialize();

        // The null checks come after LogUtil.initialize(), so logging is started even when the
        // call then throws IllegalArgumentException.
        if (context == null) {
            throw new IllegalArgumentException("WalkieTalkie.initialize; context is null!");
        }

        if (callback == null) {
            throw new IllegalArgumentException("WalkieTalkie.initialize; callback is null!");
        }

        // The context is replaced before the initializing guard, so even a repeated call that
        // returns early still swaps in the new application context.
        sContext = context.getApplicationContext();

        TLog.i(TAG, "WalkieTalkie:initialize(); app_key = [%s]; BUILD_NUMBER = [%s]; BUILD_TIMESTAMP = [%s]; BUILD_VERSION = [%s]",
                appKey,
                "20170829144249",
                "1503988969",
                "10221");

        // Stops a second initialize while looop setup is marked as running; the callback passed in
        // this call is then not saved.
        if (initializing) {
            TLog.e(TAG, "WalkieTalkieSDK is initializing!");
            return;
        }

        // An empty or null appKey stops here, leaving the callback and sState unchanged even
        // though sContext was already set.
        if (TextUtils.isEmpty(appKey)) {
            TLog.e(TAG, "WalkieTalkieSDK appKey is invalid");
            return;
        }

        // save callback
        sCallback = callback;

        //initialization and login
        if (sState == STATE_NEED_INIT) {
            // Runs only from STATE_NEED_INIT: the app key goes to MicroCallManager, initLooop sets
            // the initializing flag and starts setup, then checkUser looks for a stored user id.
            // Without one the state becomes STATE_NEED_USER; with one, sState stays
            // STATE_NEED_INIT here. From any other state these steps are skipped and only the
            // callbacks are refreshed.
            TLog.i(TAG, "need init");
            MicroCallManager.setAppKey(appKey);
            initLooop();
            boolean checkUser = checkUser();

            if (!checkUser) {
                TLog.i(TAG, "need userId");
                //update state
                sState = STATE_NEED_USER;
            }
        }

        // Reached on every call that passes the appKey check, so MessageManager always gets the
        // latest callback, whatever the state.
        MessageManager.getInst().setWalkieTalkieCallback(callback);

    }

    /**
     * Logs the uid and verified values and sets the initializing flag; it does nothing else.
     */
    private static void realInitialize(String uid, String verified) {
        TLog.i(TAG, "realInitialize; uid = [%s]; verified = [%s]", uid, verified);
        initializing = true;
    }

    /**
     * The flag is raised before setupLooop, so an initialize arriving during setup returns at the
     * guard; only setInitializing clears it again.
     */
    private static void initLooop() {
        TLog.i(TAG, "realInitialize");
        initializing = true;
        MicroCallManager.getInstance().setupLooop();
    }

    /**
     * Called from setAccount after the account preferences have been written.
     */
    private static void initSip() {
        MicroCallManager.getInstance().initSip();
    }

    /**
     * account_user_id is written by setAccount; a missing or empty value makes this false, which
     * sends initialize to STATE_NEED_USER.
     */
    private static boolean checkUser() {
        String id = PrefEssentialUtil.getKeyString("account_user_id", "");
        return !TextUtils.isEmpty(id);
    }

    public static void setUserID(String uid, String verified) {

        TLog.i(TAG, "setUserID execute! uid = [%s]; verified =  [%s] ", uid, verified);

    }

    /**
     * Acts only when online: it closes MicroCallManager, deinitializes MessageManager, notifies
     * onUnregister and resets sState to STATE_NEED_INIT, so the next initialize runs the full
     * setup again.
     */
    public static void logout() {
        TLog.i(TAG, "logout execute!");

        if (!isStateOnline()) {
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        if(MicroCallManager.getInstance() != null) {
            MicroCallManager.getInstance().close();
        }
        MessageManager.getInst().deinitialize();

        if (sCallback != null) {
            sCallback.onUnregister();
        }
        sState = STATE_NEED_INIT;
    }

    /**
     * Create a group with a list of group members
     *
     * @param members User IDs of the participants
     * @return result of the group creation, -1 on error
     */
    public static int createGroup(String[] members, int groupType) {

        TLog.i(TAG, "createGroup execute! ");

        // Both null and zero-length arrays are rejected; a single member is accepted.
        if (members == null || members.length == 0) {
            TLog.e(TAG, "error members param");
            return -1;
        }

        // Group creation also needs an available network, a check that joinGroup does not make.
        if (!isStateOnline() || !NetworkUtil.isNetworkAvailable()) {
            return -1;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return -1;
        }

        // false and null mean no invite code, unlike the three-argument overload, which passes
        // true together with its code.
        return MicroCallManager.getInstance().makeGroup(members, groupType, false, null);
    }

    /**
     * Create a group with a list of group members
     *
     * @param members User IDs of the participants
     * @param inviteCode users free to join group
     * @return result of the group creation, -1 on error
     */
    public static int createGroup(String[] members, int groupType, String inviteCode) {

        TLog.i(TAG, "createGroup execute! inviteCode = [%s]", inviteCode);

        if (members == null || members.length == 0) {
            TLog.e(TAG, "error members param");
            return -1;
        }

        if (!isStateOnline() || !NetworkUtil.isNetworkAvailable()) {
            return -1;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return -1;
        }

        // inviteCode is forwarded as given; unlike the members, it is not checked for null or
        // empty.
        return MicroCallManager.getInstance().makeGroup(members, groupType, true, inviteCode);
    }

    /**
     * get the group IDs this user is in
     *
     * @return array of strings
     */
    public static String[] getGroups() {

        TLog.i(TAG, "getGroups execute!");

        // The result is null, not an empty array, when offline or when the manager is missing, so
        // callers must null-check it.
        String[] groupStrings = null;

        if (!isStateOnline()) {
            return groupStrings;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return groupStrings;
        }

        groupStrings = MicroCallManager.getInstance().getAllGroups();
        return groupStrings;
    }

    public static void quitGroup(String groupId) {

        TLog.i(TAG, "quitGroup execute! groupId = [%s] ", groupId);

        // Unlike most group calls, there is no MicroCallManager null check here; existence is
        // judged through MicroCallActionManager in isGroupExists.
        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "error groupId!");
            return;
        }

        if (!isStateOnline()) {
            return;
        }

        // if the group does not exist, exit without any operation
        if (!isGroupExists(groupId)){
            TLog.d(TAG, "group not exists, return!!!");
            return;
        }

        // if a join is still pending, cancel it and report the join as failed
        if (GroupCallActionManager.getInst().getGroupStatus(groupId) == GroupStatus.WAIT_JOIN) {
            // EMPTY lasts only until the WAIT_QUIT below overwrites it in the same call, so the
            // visible effect of cancelling a pending join is the JOIN_GROUP_CANCELLED callback.
            GroupCallActionManager.getInst().setGroupStatus(groupId, GroupStatus.EMPTY);
            if (getCallback() != null) {
                getCallback().onJoinGroupFailed(groupId, IWalkieTalkieCallback.JOIN_GROUP_CANCELLED);
            }
        }
        // mark the group as waiting to quit
        GroupCallActionManager.getInst().setGroupStatus(groupId, GroupStatus.WAIT_QUIT);

        // WAIT_QUIT is set before the request goes out, so a joinGroup for a group that
        // GroupCallActionManager still tracks sees it and reports JOIN_GROUP_PENDING_QUIT instead
        // of rejoining.
        MicroCallManager.getInstance().quitGroup(groupId);

    }

    public static void joinGroup(String groupId) {

        TLog.i(TAG, "joinGroup execute! groupId = [%s] ", groupId);

        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "error groupId!");
            return;
        }

        if (!isStateOnline()) {
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        // If the group is already tracked, no request is sent: a group waiting to quit reports
        // failure, any other status is forced to IDLE and reported as joined with -1 as the first
        // argument. When no callback is registered, neither branch runs and nothing changes.
        if (GroupCallActionManager.getInst().checkAlreadyInGroupOrNot(groupId)) {
            GroupStatus status = GroupCallActionManager.getInst().getGroupStatus(groupId);
            TLog.d(TAG, String.format("joinGroup: groupId=[%s] exists, groupStatus=[%s]", groupId, status));
            if (getCallback() != null) {
                // a group waiting to quit cannot be joined
                if (status == GroupStatus.WAIT_QUIT) {
                    getCallback().onJoinGroupFailed(groupId, IWalkieTalkieCallback.JOIN_GROUP_PENDING_QUIT);
                } else {
                    GroupCallActionManager.getInst().setGroupStatus(groupId, GroupStatus.IDLE);
                    getCallback().onJoinedGroup(-1, groupId, null, null);
                }
            }
            return;
        }

        // WAIT_JOIN is recorded before the request so that a quitGroup issued before the join
        // completes can find it and cancel it.
        GroupCallActionManager.getInst().setGroupStatus(groupId, GroupStatus.WAIT_JOIN);
        MicroCallManager.getInstance().joinGroupCallByGroupId(groupId);

    }

    public static void joinGroupByCode(String inviteCode) {
        TLog.i(TAG, "joinGroupByCode execute! inviteCode = [%s] ", inviteCode);

        if (TextUtils.isEmpty(inviteCode)) {
            TLog.i(TAG, "error inviteCode");
            return;
        }

        if (!isStateOnline()) {
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        // The app key is read from the app_key preference rather than from a field here; if none
        // is stored, an empty string is sent with the invite code.
        String appKey = PrefEssentialUtil.getKeyString("app_key", "");
        MicroCallManager.getInstance().joinGroupByInviteCode(appKey, inviteCode);
    }

    public static void inviteGroupMembers(String groupId, String[] members) {

        TLog.i(TAG, "inviteGroupMembers execute! groupId = [%s]", groupId);

        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "error groupId");
            return;
        }

        if (members == null || members.length == 0) {
            TLog.e(TAG, "none invitees");
            return;
        }

        // Inviting requires a group that isGroupExists finds, which is checked before the manager
        // instance.
        if (!isStateOnline() || !isGroupExists(groupId)) {
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        MicroCallManager.getInstance().inviteJoinGroup(groupId, members);
    }

    public static String getGroupMeta(String groupId) {

        TLog.i(TAG, "getGroupMeta execute! groupId = [%s]", groupId);

        // Returns null for every failure: empty id, offline, unknown group or missing manager.
        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "error groupId");
            return null;
        }

        if (!isStateOnline() || !isGroupExists(groupId)) {
            return null;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return null;
        }

        return MicroCallManager.getInstance().getGroupMeta(groupId);
    }

    /**
     * Set group group name
     */
    public static void setGroupName(String groupId,String name){
        // Unlike the other group calls, no argument, state or instance check is made here; both
        // values go straight to MicroCallManager.
        MicroCallManager.getInstance().setGroupName(groupId, name);
    }

    /**
     * Change your state to be online in a specific group
     *
     * @param groupId Conversation identifier
     * @return -1 on error
     */
    public static int setOnlineInGroup(String groupId) {

        TLog.i(TAG, "setOnlineInGroup execute! groupId = [%s]", groupId);

        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "setOnlineInGroup:groupId is null");
            return -1;
        }

        if (!isStateOnline() || !isGroupExists(groupId)) {
            return -1;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return -1;
        }

        // Being online in a group is expressed as not silent, so this passes false to
        // setGroupSilent, while setOfflineInGroup passes true.
        return MicroCallManager.getInstance().setGroupSilent(groupId, false);
    }

    /**
     * Set your current state to be offline in a specific conversation
     *
     * @param groupId Conversation identifier
     * @return -1 on error
     */
    public static int setOfflineInGroup(String groupId) {

        TLog.i(TAG, "setOfflineInGroup execute! groupId = [%s]", groupId);

        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "setOfflineInGroup:groupId is null");
            return -1;
        }

        if (!isStateOnline() || !isGroupExists(groupId)) {
            return -1;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return -1;
        }

        // Returns whatever setGroupSilent returns; -1 is produced here only by the guards above.
        return MicroCallManager.getInstance().setGroupSilent(groupId, true);
    }

    public static String getGroupAttribute(String groupId, String key) {

        TLog.i(TAG, "getGroupAttribute execute! groupId = %s ; key= %s ; ", groupId, key);

        // Checks only the id and the online state; neither group existence nor the manager
        // instance is tested before delegating.
        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "error groupId");
            return null;
        }

        if (!isStateOnline()) {
            return null;
        }

        return MicroCallManager.getInstance().getGroupAttributes(groupId, key);
    }

    public static void setGroupAttribute(String groupId, String key, String value) {

        TLog.i(TAG, "setGroupAttribute execute! groupId = %s ; key= %s ; value= %s", groupId, key, value);

        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "error groupId");
            return;
        }

        // The same two checks as getGroupAttribute; key and value are passed on even when null.
        if (!isStateOnline()) {
            return;
        }

        MicroCallManager.getInstance().setGroupAttributes(groupId, key, value);
    }

    public static void playDigits(char digit, int cid) {
        // Forwards the digit and call id with no checks.
        MicroCallManager.getInstance().playDigits(digit, cid);

    }

    /**
     * Apply to say in one group
     *
     * @param groupId Conversation identifier
     * @return -1 on error
     */
    public static int applyTalk(String groupId) {
        // ret stays -1 and is returned by every guard; only the final delegate can return
        // something else.
        int ret = -1;
        TLog.i(TAG, "applyTalk execute! groupId = [%s]", groupId);

        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "applyTalk:groupId is null");
            return -1;
        }

        if (!isStateOnline() || !isGroupExists(groupId)) {
            return ret;
        }

        // Asking to talk also needs an available network, checked after online state and group
        // existence.
        if (!NetworkUtil.isNetworkAvailable()) {
            TLog.i(TAG, "Network not available");
            return ret;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return ret;
        }

        return MicroCallManager.getInstance().applyTalkInGroup(groupId);
    }

    public static int stopTalk() {
        TLog.i(TAG, "stopTalk execute!");

        if (!isStateOnline()) {
            return -1;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return -1;
        }

        // Returns 0 once releaseTalk has been called; the outcome of releaseTalk itself is not
        // reported.
        MicroCallManager.getInstance().releaseTalk();
        return 0;
    }

    public static void setAccount(String phoneNumber, String uid, String password, String token,
                                  String channelCode) {

        TLog.i(TAG, "setAccount executed! uid = [%s] ;", uid);

        // Password and phone number are stored as given, before the token is processed.
        PrefEssentialUtil.setKey("password", password);
        PrefEssentialUtil.setKey("phone_number", phoneNumber);

        // A null or empty token is stored as an empty string. Otherwise the text between the first
        // '=' and the first ';' is kept: "sid=abc123; Path=/" has '=' at 3 and ';' at 10, giving
        // substring(4, 10) = "abc123". With no '=', indexOf gives -1, so the start is 0; with no
        // ';', the end is the full length, so "abc" is stored unchanged.
        if (TextUtils.isEmpty(token)) {
            token = "";
        } else {
            int end = token.indexOf(";");
            token = token.substring(token.indexOf("=") + 1, end < 0 ? token.length() : end);
        }

        PrefEssentialUtil.setKey("token_value", token);
        // The user id is written before MessageManager.initialize and initSip, so a later
        // checkUser in initialize finds it.
        PrefEssentialUtil.setKey("account_user_id", uid);

        MessageManager.getInst().initialize(uid);
        initSip();
    }

    public static String getUserID() {
        String userId = PrefEssentialUtil.getKeyString("account_user_id", "");
        TLog.i(TAG, "getUserID, userId = [%s]", userId);
        return userId;
    }

    public static int getInitState() {
        TLog.i(TAG, "getInitState, currentState = [%s]", sState);
        return sState;
    }

    public static OptionParam getOption(int key) {
        // Always returns null, whatever the key.
        return null;
    }

    public static boolean setOption(int key, OptionParam optionParam) {

        // Setting options has no online-state check; only the manager instance must exist.
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return false;
        }

        return MicroCallManager.getInstance().setOption(key, optionParam);
    }

    public static boolean setCallOption(int cid, int key, OptionParam optionParam) {

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return false;
        }

        return MicroCallManager.getInstance().setCallOption(cid, key, optionParam);
    }

    /**
     * Initiates a call to a peer
     *
     * @param peer phone number of the peer, must not contain letters
     * @return call identifier which is used by application to call other functions binding to
     * a specific call, -1 on error
     */
    public static int makeCall(int type, String peer, boolean callback, String domain, String options) {

        // Rejects an empty peer or one containing any ASCII letter; digits and symbols pass, so
        // "+123" is accepted and "12a" is rejected.
        if (TextUtils.isEmpty(peer) || Pattern.compile("[a-zA-Z]").matcher(peer).find()) {
            TLog.e(TAG, "invalid phone number!");
            return -1;
        }

        // No online-state check is made for calls; the manager instance and the network are the
        // only preconditions.
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return -1;
        }

        if (!NetworkUtil.isNetworkAvailable()) {
            TLog.e(TAG, "isNetworkAvailable false");
            return -1;
        }

        // The -1 from the guards above is the only failure value produced here; any other result
        // comes from MicroCallManager.makeCall.
        return  MicroCallManager.getInstance().makeCall(type, peer, callback, domain, options);
    }

    /**
     * Indicates to the SDK that the user has accepted the call
     *
     * @param callId call identifier defined by app
     */
    public static void acceptCall(int callId) {

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        MicroCallManager.getInstance().acceptCall(callId);
    }

    /**
     * Indicates to the SDK to hang up on a specific call
     *
     * @param callId call identifier defined by app
     */
    public static void hangUpCall(int callId, int code) {

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        // The public signature takes (callId, code), but MicroCallManager.hangUp receives them as
        // (code, callId).
        MicroCallManager.getInstance().hangUp(code, callId);
    }

    public static String getCallId(int callId) {
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return null;
        }

        // Maps the integer call id to a String id held by MicroCallManager; returns null when no
        // manager exists.
        return MicroCallManager.getInstance().getCallId(callId);
    }

    public static void callbackCall(int callId) {
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        MicroCallManager.getInstance().makeCallbackCall(callId);
    }

    public static void convertCall(String phone) {
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }
        MicroCallManager.getInstance().convertCall(phone);
    }

    public static int getCallType(int callId) {
        // The -1 returned for a missing manager equals UNKNOWN_CALL.
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return -1;
        }
        return MicroCallManager.getInstance().getCallType(callId);
    }

    public static int getCallFrom(int callId) {
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return -1;
        }
        // The value comes from getCallCategory; a missing manager gives -1, which equals
        // CALL_FROM_NONE.
        return MicroCallManager.getInstance().getCallCategory(callId);
    }

    public static int getCallStatus(int callId) {
        // The -1 for a missing manager equals CALL_STATUS_UNKNOWN.
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return -1;
        }
        return MicroCallManager.getInstance().getCallStatus(callId);
    }

    /**
     * start record voice into a file
     *
     * @return zero if succeed, others if failed
     */
    public static int startRecord(int callId, String path) {

        // The trim check also rejects paths made only of whitespace, such as "   ", which
        // TextUtils.isEmpty lets through.
        if (TextUtils.isEmpty(path) || path.trim().length() == 0) {
            TLog.e(TAG, "error path");
            return -1;
        }
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "NULL MicroCallManager instance");
            return -1;
        }
        // Returns 0 once the request is handed to the manager; whether recording actually started
        // is not reported.
        MicroCallManager.getInstance().startRecord(callId, path);
        return 0;
    }

    /**
     * stop record voice into a file
     *
     * @return zero if succeed, others if failed
     */
    public static int stopRecord(int callId) {

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "NULL MicroCallManager instance");
            return -1;
        }
        // As with startRecord, 0 means only that a manager existed to receive the request.
        MicroCallManager.getInstance().stopRecord(callId);
        return 0;
    }

    private static boolean isGroupExists(String groupId) {
        boolean exists = false;
        // A group counts as existing only when MicroCallActionManager has a GroupCallInterface for
        // the id; GroupCallActionManager's status is not consulted. The lookup is logged at error
        // level on every call.
        GroupCallInterface groupInterface = MicroCallActionManager.getInst().getGroupCallInterface(groupId);

        TLog.e(TAG, String.format("isGroupExists: groupId=[%s], groupCallInterface=[%s]", groupId, groupInterface));
        if (groupInterface == null) {
            exists = false;
        } else {
            exists = true;
        }

        return exists;
    }

    /**
     * The message methods below skip the state and instance checks used by the group calls and
     * call MessageManager directly.
     */
    public static String getMessage(String groupId, long id) {
        TLog.i(TAG, "getMessage execute! groupId = [%s] ; messageIndex = [%s]", groupId, id);
        return MessageManager.getInst().getMessage(groupId, id);
    }

    public static String[] getMessages(String groupId, long firstVisibleIndex, int count) {
        TLog.i(TAG, "getMessages: groupId=[%s], messageIndex=[%s], count=[%s]", groupId, firstVisibleIndex, count);
        List<String> messages = MessageManager.getInst().loadMessages(groupId, firstVisibleIndex, count);
        // toArray with an empty array gives a String[] sized to the list, in the list's order.
        return messages.toArray(new String[0]);
    }

    public static long getMessageMaxIndex(String groupId) {
        TLog.i(TAG, "getMessageMaxIndex: groupId = [%s]", groupId);
        return MessageManager.getInst().getMessageMaxIndex(groupId);
    }

    public static void setMessageAttribute(String targetId, long[] indexes, String key, String value) {
        MessageManager.getInst().setMessageAttribute(targetId, indexes, key, value);
    }

    public static String[] findMessagesByAttribute(String groupId, String key, String value) {
        // The list is converted the same way as in getMessages.
        List<String> list = MessageManager.getInst().findMessageByAttribute(groupId, key, value);
        return list.toArray(new String[0]);
    }

    public static long sendTextMessage(String toId, String content, String strPropertyDict) {
        TLog.i(TAG, "sendTextMessage execute! groupId = [%s], textContent = [%s], options=[%s]", toId, content, strPropertyDict);
        // The content and options are logged in full before being handed to MessageManager, which
        // supplies the returned id.
        return MessageManager.getInst().sendTextMessage(toId, content, strPropertyDict);
    }

    public static int sendPicMessage(String toId, Bitmap content, String options) {
        return -1;
    }

    public static int sendBinaryMessage(String toId, byte[] data) {
        return -1;
    }

    public static long genResMessage(String toId, String strPropertyDict) {
        return MessageManager.getInst().generateResourceMessage(toId, strPropertyDict);
    }

    public static void sendResMessage(String toId, long id, String content, String keyword) {
        MessageManager.getInst().sendResourceMessage(toId, id, content, keyword);
    }

    public static long sendUserDefineMessage(String toId, String content, String keyword) {
        return MessageManager.getInst().sendUserDefineMessage(toId, content, keyword);
    }

    public static long insertLocalMessage(String peerId, String content, String keyword) {
        return MessageManager.getInst().insertLocalMessage(peerId, content, keyword);
    }

    public static void resendMessage(String groupId, long messageIndex) {
        TLog.d(TAG, "resendMessage: groupId=[%s], messageIndex=[%s]", groupId, messageIndex);
        MessageManager.getInst().retrySendMessage(groupId, messageIndex);
    }

    public static void redownloadMessage(String groupId, long messageIndex) {
        TLog.d(TAG, "redownloadMessage: groupId=[%s], messageIndex=[%s]", groupId, messageIndex);
        MessageManager.getInst().retryDownloadMessage(groupId, messageIndex);
    }

    public static void deleteMessage(String groupId, long[] indexes) {
        MessageManager.getInst().deleteMessages(groupId, indexes);
    }

    public static int startPlaybackSound(String groupId, String soundId) {
        TLog.i(TAG, "startPlaybackSound execute! groupId=[%s], soundId=[%s]", groupId, soundId);
        return MicroCallManager.getInstance().startPlaybackSound(groupId, soundId);
    }

    public static int stopPlaybackSound() {
        TLog.i(TAG, "stopPlaybackSound execute!");
        return MicroCallManager.getInstance().stopPlaybackSound();
    }

    public static int startPlayLocalSound(String soundId) {
        return 0;
    }

    public static int stopPlayLocalSound() {
        return 0;
    }

    /**
     * Start recording an async voice message for a group
     *
     * @return -1 if the audio record permission is denied
     */
    public static int startAsyncSound(String groupId, String options) {
        TLog.i(TAG, "startAsyncSound: groupId=[%s], options=[%s]", groupId, options);

        // A denied record permission returns -1 before any MessageManager state is changed.
        if (PackageUtil.isAudioRecordPermissionDeny()) {
            TLog.e(TAG, "no permission, return!!!");
            return -1;
        }

        // The group and options are stored in MessageManager before recording starts, so they are
        // already set when the manager reports on the recording.
        MessageManager.getInst().setAsyncVoiceInfo(groupId, options);
        return MicroCallManager.getInstance().startAsyncSound(groupId);
    }

    public static int stopAsyncSound(boolean abort) {
        TLog.i(TAG, String.format("stopAsyncSound: isAbort=[%s]", abort));

        // On abort, the record state in StateEngine is updated before the manager stops, and the
        // abort flag is passed on as well.
        if (abort) {
            StateEngine.getInst().updateRecordState(true);
        }

        return MicroCallManager.getInstance().stopAsyncSound(abort);
    }

    private static void deleteChatMessage(String groupId, int messageIndex) {
        TLog.i(TAG, "cleanUpMessage execute! groupId = [%s] ; messageIndex = [%s]", groupId, messageIndex);

        // Follows the same guard order as the group calls: non-empty id, online, group known,
        // manager present, then delete by int index.
        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "error groupId!");
            return;
        }

        if (!isStateOnline() || !isGroupExists(groupId)) {
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "NULL MicroCallManager instance");
            return;
        }

        MicroCallManager.getInstance().deleteChatMessage(groupId, messageIndex);
    }

    public static SockAddr getHttpProxy() {
        // Returned as ProxyProvider supplies it, with no state check.
        return ProxyProvider.getHttpProxy();
    }

    /**
     * @param appStatus APP_STATUS_FOREGROUND, APP_STATUS_BACKGROUND
     */
    public static void setAppStatus(Context context,int appStatus) {
        TLog.i(TAG,"setAppStatus, " + appStatus);
        try {
            // The action is the caller's package name plus a fixed suffix, for example
            // "com.example.app" becomes "com.example.app.LOOOPLA.move_foreground". Any exception,
            // including the one a null context causes, is caught and dropped without logging.
            if (appStatus == APP_STATUS_FOREGROUND) {
                Intent msgIntent = new Intent(context.getPackageName() + ".LOOOPLA.move_foreground");
                context.getApplicationContext().sendBroadcast(msgIntent);
            } else {
                Intent msgIntent = new Intent(context.getPackageName() + ".LOOOPLA.move_background");
                context.getApplicationContext().sendBroadcast(msgIntent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Notifies the looop layer that a third-party cloud message was received.
     */
    public static void receivePushMessage(String message) {
        // The message text is never read; a received push only triggers cloudMessageReceived, and
        // only once LooopLA reports that it is initialized.
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        if (LooopLA.isInitialized()) {
            LooopLA.cloudMessageReceived();
        }
    }

    public static void setThirdPartyPushToken(int tokenType, String token) {
        TLog.i(TAG, "setPushToken execute! token = [%s]; type  = [%s]", token, tokenType);

        // Empty tokens are rejected before the online check, and tokenType is not validated here.
        if (TextUtils.isEmpty(token)) {
            TLog.e(TAG, "error token !");
            return;
        }

        if (!isStateOnline()) {
            return;
        }

        MicroCallManager.getInstance().setPushToken(token, tokenType);
    }

    public static void uploadLog() {
        TLog.i(TAG, "uploadLog execute!");
        if (!isStateOnline()) {
            return;
        }
        // Sends a fixed description and passes the manager itself as the second argument; requires
        // the online state.
        MicroCallManager.getInstance().getBugReportUploader().uploadBugReport("this is upload from walkietalkie sdk", MicroCallManager.getInstance());
    }

    /**
     * Package-private; within this class, this is the only assignment that can put sState into
     * STATE_ONLINE or STATE_OFFLINE.
     */
    static void setState(int state) {
        sState = state;
    }

    /**
     * The only way to clear the flag set by initLooop, which lets initialize run again.
     */
    static void setInitializing(boolean initing) {
        initializing = initing;
    }

    /**
     * Each failed check logs the current sState at error level, which helps trace why a call
     * returned early.
     */
    private static boolean isStateOnline() {
        if (sState != STATE_ONLINE) {
            TLog.e(TAG, "sState : " + sState);
            return false;
        }
        return true;
    }

    public static void mockUnreg() {
        // Stops the manager without touching sState or the initializing flag.
        MicroCallManager.getInstance().stop();
    }

    public static void mockReg() {
        // Reruns looop setup directly; unlike initLooop, it does not set the initializing flag.
        MicroCallManager.getInstance().setupLooop();
    }
}
