package com.daltedex.telecom;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.daltedex.looop.LooopAssist;
import com.daltedex.looop.LooopLA;
import com.daltedex.telecom.actionmanager.JoinGroupType;
import com.daltedex.telecom.actionmanager.engine.StateDriver;
import com.daltedex.telecom.actionmanager.invitecode.ITempGroupCallback;
import com.daltedex.telecom.actionmanager.invitecode.InviteCodeManager;
import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.actionmanager.playback.PlaybackProgressChangeListener;
import com.daltedex.telecom.bugreport.BugReportUploader;
import com.daltedex.telecom.constants.Constants;
import com.daltedex.telecom.db.helper.SqliteDBOpenHelper;
import com.daltedex.telecom.pivot.MessageManager;
import com.daltedex.telecom.preference.PrefEssentialKeys;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefHelper;
import com.daltedex.telecom.voip.AppInfo;
import com.daltedex.telecom.voip.MicroCallDisconnectedState;
import com.daltedex.telecom.voip.MicroCallInterface;
import com.daltedex.telecom.voip.MicroCallState;
import com.daltedex.telecom.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.telecom.voip.MicroCoreNotifyCallback;
import com.daltedex.telecom.voip.UserInfo;
import com.daltedex.telecom.voip.engine.IVoipCore;
import com.daltedex.telecom.voip.engine.KernelProxy;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;
import com.daltedex.telecom.voip.engine.groupcall.GroupMemberInfo;
import com.daltedex.telecom.voip.util.VoipCoreUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The SDK's hub (a singleton that exists once WalkieTalkie.initialize has an app key): it owns
 * the VoIP core (KernelProxy), turns the core's events into StateDriver calls on the main thread,
 * and carries out WalkieTalkie's call, group and sound requests.
 */
public class MicroCallManager implements MicroCoreNotifyCallback, MicroCallStateChangeCallbackInterface {
    private static final String TAG = "MicroCallManager";

    private static MicroCallManager sInstance;
    private static String sAppKey;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Map<String, Object>> mCreateHandle = new HashMap<>();
    private final Map<String, Map<String, String>> mGroupAttributes = new HashMap<>();
    private final LooopAssist mAssist = new LooopAssist() {
        @Override
        public void resumeProxy() {
            TLog.d(TAG, "resumeProxy");
        }

        @Override
        public void onLooopReady() {
            TLog.d(TAG, "onLooopReady");
        }
    };
    private final BugReportUploader mBugReportUploader = new BugReportUploader();
    private KernelProxy mKernelProxy;
    private boolean mApplyTalking;
    private String mTalkingGroupId;

    private MicroCallManager() {
    }

    public static synchronized MicroCallManager getInstance() {
        return sInstance;
    }

    /** Keeps the app key; the hub exists from here on. */
    public static synchronized void setAppKey(String appKey) {
        sAppKey = appKey;
        if (sInstance == null) {
            sInstance = new MicroCallManager();
        }
    }

    public static String getAppKey() {
        return sAppKey;
    }

    public static void setInitializing(boolean initializing) {
        WalkieTalkie.setInitializing(initializing);
    }

    public static void setState(int state) {
        WalkieTalkie.setState(state);
    }

    public Handler getHandler() {
        return mHandler;
    }

    public LooopAssist getAssist() {
        return mAssist;
    }

    /** The VoIP core, or null while there is none. */
    public IVoipCore getVoipCore() {
        return mKernelProxy;
    }

    public BugReportUploader getBugReportUploader() {
        return mBugReportUploader;
    }

    /** Sets up the Looop layer and the VoIP core (the core registers once initSip gives it a user). */
    public void setupLooop() {
        Context ctx = WalkieTalkie.getContext();
        if (!LooopLA.isInitialized()) {
            LooopLA.init(mAssist, ctx);
            mAssist.onLooopReady();
        }
        if (mKernelProxy == null) {
            String channel = (String) PrefHelper.getInstance().getData(Constants.TP_CHANNERLCODE, "");
            AppInfo appInfo = new AppInfo(Constants.DALTEDEX_WALKIE_TALKIE_SDK_VERSION, channel,
                    Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
            mKernelProxy = new KernelProxy(ctx, this, this, appInfo);
        }
    }

    /** Registers the signed-in user (from the SDK's preferences) with the core. */
    public void initSip() {
        if (mKernelProxy == null) {
            setupLooop();
        }
        UserInfo userInfo = new UserInfo(
                PrefEssentialUtil.getKeyString(PrefEssentialKeys.ACCOUNT_USER_ID, ""),
                PrefEssentialUtil.getKeyString(PrefEssentialKeys.PASSWORD, ""),
                PrefEssentialUtil.getKeyString(PrefEssentialKeys.TOKEN_VALUE, ""),
                PrefEssentialUtil.getKeyString(PrefEssentialKeys.PHONE_NUMBER, ""));
        mKernelProxy.setAccountInfo(userInfo);
        LooopLA.accountUpdated();
    }

    /** Unregisters and tears the core down; a later initialize sets it up again. */
    public void close() {
        KernelProxy kp = mKernelProxy;
        mKernelProxy = null;
        if (kp != null) {
            kp.deinitCore();
        }
        mCreateHandle.clear();
        mApplyTalking = false;
        mTalkingGroupId = null;
    }

    public void stop() {
        close();
        setState(WalkieTalkie.STATE_OFFLINE);
    }

    // calls

    public int makeCall(int type, String peer, boolean callback, String domain, String options) {
        if (mKernelProxy == null) {
            return -1;
        }
        int cid = VoipCoreUtil.generateCallId();
        mKernelProxy.makeCall(type, peer, cid, callback, domain, options);
        return cid;
    }

    public void acceptCall(int cid) {
        if (mKernelProxy != null) {
            mKernelProxy.acceptCall(cid);
        }
    }

    public void hangUp(int code, int cid) {
        if (mKernelProxy != null) {
            mKernelProxy.hangUp(code, cid);
        }
    }

    public String getCallId(int cid) {
        return mKernelProxy == null ? null : mKernelProxy.getCallId(cid);
    }

    public void makeCallbackCall(int cid) {
        if (mKernelProxy != null) {
            mKernelProxy.makeCallbackCall(cid);
        }
    }

    public void convertCall(String phone) {
        if (mKernelProxy != null) {
            mKernelProxy.convertCall(phone);
        }
    }

    public int getCallType(int cid) {
        return mKernelProxy == null ? -1 : mKernelProxy.getCallType(cid);
    }

    public int getCallCategory(int cid) {
        return mKernelProxy == null ? -1 : mKernelProxy.getCallCategory(cid);
    }

    public int getCallStatus(int cid) {
        return mKernelProxy == null ? -1 : mKernelProxy.getCallStatus(cid);
    }

    public void startRecord(int cid, String path) {
        if (mKernelProxy != null) {
            mKernelProxy.startRecord(cid, path);
        }
    }

    public void stopRecord(int cid) {
        if (mKernelProxy != null) {
            mKernelProxy.stopRecord(cid);
        }
    }

    public void playDigits(char digit, int cid) {
        if (mKernelProxy != null) {
            mKernelProxy.playDigits(digit, cid);
        }
    }

    public boolean setOption(int key, OptionParam optionParam) {
        return mKernelProxy != null && mKernelProxy.setOption(key, optionParam);
    }

    public boolean setCallOption(int cid, int key, OptionParam optionParam) {
        return mKernelProxy != null && mKernelProxy.setCallOption(cid, key, optionParam);
    }

    public void setPushToken(String token, int type) {
        String key = type == WalkieTalkie.PUSH_TOKEN_TYPE_XIAOMI ? PrefEssentialKeys.XIAOMI_PUSH_TOKEN
                : type == WalkieTalkie.PUSH_TOKEN_TYPE_HUAWEI ? PrefEssentialKeys.HUAWEI_PUSH_TOKEN
                : PrefEssentialKeys.MEIZU_PUSH_TOKEN;
        PrefEssentialUtil.setKey(key, token);
    }

    // groups

    private HashSet<String> toSet(String[] members) {
        return members == null ? new HashSet<String>() : new HashSet<>(Arrays.asList(members));
    }

    private void putHandle(int operationId, String inviteCode, boolean createCode, JoinGroupType type) {
        Map<String, Object> handle = new HashMap<>();
        handle.put(Constants.INVITE_CODE, inviteCode);
        handle.put(Constants.IS_CREATE_CODE, createCode);
        handle.put(Constants.JOIN_GROUP_TYPE, type);
        mCreateHandle.put("" + operationId, handle);
    }

    public int makeGroup(String[] members, int groupType, boolean createInviteCode, String inviteCode) {
        if (mKernelProxy == null) {
            return -1;
        }
        int operationId = mKernelProxy.makeGroup(toSet(members), groupType);
        if (operationId >= 0) {
            putHandle(operationId, inviteCode, createInviteCode, JoinGroupType.CREATE_GROUP);
        }
        return operationId;
    }

    public void joinGroupCallByGroupId(String groupId) {
        if (mKernelProxy == null) {
            return;
        }
        int operationId = mKernelProxy.joinGroup(groupId);
        if (operationId >= 0) {
            putHandle(operationId, null, false, JoinGroupType.JOIN);
        }
    }

    public void joinGroupByInviteCode(String appKey, final String inviteCode) {
        InviteCodeManager.getInst().queryInviteCode(appKey, inviteCode, new ITempGroupCallback() {
            @Override
            public void onInviteCodeResponse(String code) {
            }

            @Override
            public void onQueryCodeResponse(String groupId) {
                joinGroupCallByGroupId(groupId);
            }

            @Override
            public void onError(String msg, String groupId) {
                IWalkieTalkieCallback cb = WalkieTalkie.getCallback();
                if (cb != null) {
                    cb.onJoinGroupFailed(inviteCode, 1);
                }
            }
        });
    }

    public String[] getAllGroups() {
        List<String> ids = MicroCallActionManager.getInst().getAllGroupIds();
        return ids.toArray(new String[0]);
    }

    public void quitGroup(String groupId) {
        GroupCallInterface g = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        if (g != null) {
            g.quit();
        }
    }

    public void inviteJoinGroup(String groupId, String[] members) {
        GroupCallInterface g = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        if (g != null) {
            g.addMembers(toSet(members));
        }
    }

    public String getGroupMeta(String groupId) {
        GroupCallInterface g = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        if (g == null) {
            return null;
        }
        JSONObject meta = new JSONObject();
        try {
            meta.put("id", g.getGroupId());
            meta.put("name", g.getDisplayName());
            meta.put(WalkieTalkie.GROUP_TYPE, g.getGroupType());
            JSONArray members = new JSONArray();
            for (GroupMemberInfo m : g.getAllMembers()) {
                JSONObject jm = new JSONObject();
                jm.put(WalkieTalkie.GROUP_MEMBERS_ID, m.userId);
                jm.put(WalkieTalkie.GROUP_MEMBERS_STATE, m.isOnline ? WalkieTalkie.GROUP_MEMBERS_STATE_ONLINE
                        : WalkieTalkie.GROUP_MEMBERS_STATE_OFFLINE);
                members.put(jm);
            }
            meta.put(WalkieTalkie.GROUP_MEMBERS, members);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
        }
        return meta.toString();
    }

    public void setGroupName(String groupId, String name) {
        GroupCallInterface g = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        if (g != null) {
            g.setGroupName(name);
        }
    }

    public int setGroupSilent(String groupId, boolean silent) {
        GroupCallInterface g = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        if (g == null) {
            return -1;
        }
        g.setSilent(silent);
        return 0;
    }

    public String getGroupAttributes(String groupId, String key) {
        Map<String, String> attrs = mGroupAttributes.get(groupId);
        return attrs == null ? null : attrs.get(key);
    }

    public void setGroupAttributes(String groupId, String key, String value) {
        Map<String, String> attrs = mGroupAttributes.get(groupId);
        if (attrs == null) {
            attrs = new HashMap<>();
            mGroupAttributes.put(groupId, attrs);
        }
        attrs.put(key, value);
    }

    public int applyTalkInGroup(String groupId) {
        GroupCallInterface g = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        if (g == null || mApplyTalking) {
            return -1;
        }
        mApplyTalking = true;
        mTalkingGroupId = groupId;
        g.applyTalk();
        return 0;
    }

    public void releaseTalk() {
        GroupCallInterface g = mTalkingGroupId == null ? null
                : MicroCallActionManager.getInst().getGroupCallInterface(mTalkingGroupId);
        if (g != null) {
            g.releaseTalk();
        }
        mApplyTalking = false;
    }

    public void setApplyTalking(boolean applyTalking) {
        mApplyTalking = applyTalking;
    }

    public Map<String, Map<String, Object>> getCreateHandle() {
        return mCreateHandle;
    }

    public void removeHandleValue(String key) {
        mCreateHandle.remove(key);
    }

    public String getCurrentDBName() {
        return SqliteDBOpenHelper.getDBName(PrefEssentialUtil.getKeyString(PrefEssentialKeys.ACCOUNT_USER_ID, ""));
    }

    public void deleteChatMessage(String groupId, int messageIndex) {
        MessageManager.getInst().deleteMessages(groupId, new long[]{messageIndex});
    }

    // sounds

    public int startPlaybackSound(final String groupId, String soundId) {
        if (mKernelProxy == null) {
            return -1;
        }
        byte[] sound = MessageManager.getInst().getSoundData(groupId, soundId);
        if (sound == null) {
            return -1;
        }
        try {
            StateDriver.getInst().onBeginPlaybackSound(groupId);
            mKernelProxy.startPlayRecordSoundLocal(sound, groupId, new PlaybackProgressChangeListener() {
                @Override
                public void onComplete() {
                    StateDriver.getInst().onEndPlaybackSound();
                }
            });
            return 0;
        } catch (Exception e) {
            TLog.printStackTrace(e);
            StateDriver.getInst().onEndPlaybackSound();
            return -1;
        }
    }

    public int stopPlaybackSound() {
        if (mKernelProxy == null) {
            return -1;
        }
        try {
            mKernelProxy.stopPlayRecordSoundLocal();
            return 0;
        } catch (Exception e) {
            TLog.printStackTrace(e);
            return -1;
        }
    }

    public int startAsyncSound(String groupId) {
        if (mKernelProxy == null) {
            return -1;
        }
        mKernelProxy.startRecordOfflineVoice(groupId);
        return 0;
    }

    public int stopAsyncSound(boolean abort) {
        if (mKernelProxy == null) {
            return -1;
        }
        mKernelProxy.stopRecordOfflineVoice(abort);
        return 0;
    }

    // MicroCoreNotifyCallback: events of the core, on the main thread

    @Override
    public void onKernelCreateSuccess() {
        StateDriver.getInst().onKernelCreateSuccess();
    }

    @Override
    public void onKernelCreateFailed() {
        setInitializing(false);
        StateDriver.getInst().onKernelCreateFailed();
        IWalkieTalkieCallback cb = WalkieTalkie.getCallback();
        if (cb != null) {
            cb.onInitializeFailed();
        }
    }

    @Override
    public void onIncomingMicroCall(MicroCallInterface microCall, Map<String, String> xHeaders) {
        TLog.d(TAG, "onIncomingMicroCall: %s", xHeaders);
    }

    @Override
    public void onOnlineStatusChanged(boolean online) {
        TLog.d(TAG, "onOnlineStatusChanged: %s", online);
        int state = WalkieTalkie.getInitState();
        if (mKernelProxy != null && (state == WalkieTalkie.STATE_ONLINE || state == WalkieTalkie.STATE_OFFLINE)) {
            setState(online ? WalkieTalkie.STATE_ONLINE : WalkieTalkie.STATE_OFFLINE);
        }
    }

    @Override
    public void onInComingCall(int type, int cid, String number, boolean anonymous, String options) {
        StateDriver.getInst().onIncomingCall(type, cid, number, anonymous, options);
    }

    @Override
    public void onInComingCallInfo(String info) {
        StateDriver.getInst().onIncomingCallInfo(info);
    }

    @Override
    public void onCallStateChange(int cid, int from, int to, String json) {
        StateDriver.getInst().onCallStatusChanged(cid, from, to, json);
    }

    /** Offline voice recording: 0 started, 1 aborted, 2 and 3 finished (the clip goes to the group). */
    @Override
    public void onRecordStatus(int status, String userData, int duration, byte[] audio) {
        if (status == 0) {
            StateDriver.getInst().onBeginRecordSound(userData);
        } else if (status == 1) {
            StateDriver.getInst().onEndRecordSound(userData, 1);
        } else if (status == 2 || status == 3) {
            MessageManager.getInst().saveAsyncSound(userData, audio, duration);
            StateDriver.getInst().onEndRecordSound(userData, 0);
        }
    }

    @Override
    public void onOfflineVoice(String peerId, String owner, String pullUrl, long timestamp, int duration,
                               long roomId, long sentenceId, int senderRole) {
        TLog.d(TAG, "onOfflineVoice: peerId=[%s], owner=[%s]", peerId, owner);
    }

    @Override
    public void onReceive3rdPartyVideoMessage(String peerId, String content) {
        StateDriver.getInst().onPushMessage(content);
    }

    @Override
    public void onBadPassword() {
        setState(WalkieTalkie.STATE_NEED_USER);
        IWalkieTalkieCallback cb = WalkieTalkie.getCallback();
        if (cb != null) {
            cb.onInitializeFailed();
        }
    }

    @Override
    public void onUnsupportedVersion() {
        IWalkieTalkieCallback cb = WalkieTalkie.getCallback();
        if (cb != null) {
            cb.onInitializeFailed();
        }
    }

    @Override
    public void onArbitraryMessageSent(int requestId, int status, long serverTimestamp) {
        MessageManager.getInst().onMessageSent(requestId, status / 100 == 2, serverTimestamp);
    }

    // MicroCallStateChangeCallbackInterface: incoming micro calls

    @Override
    public void onMicroCallStateChanged(MicroCallInterface call, MicroCallState from, MicroCallState to,
                                        MicroCallDisconnectedState reason) {
        TLog.d(TAG, "onMicroCallStateChanged: %s -> %s (%s)", from, to, reason);
    }
}
