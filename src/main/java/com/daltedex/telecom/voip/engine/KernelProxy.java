/*
 * Bridges the app's voice layer and a Kernel call engine. Outgoing requests are wrapped in
 * Runnables and handed to the kernel's worker thread. Kernel callbacks are reposted onto the
 * MicroCallManager handler before they reach the MicroCoreNotifyCallback. The class also keeps a
 * per-user BakerHandler and a map of GroupCoreWrapper objects keyed by group id; the map is
 * rebuilt when the kernel reports a new user and is filled as wrappers report creation and setup.
 * Group setup reads stored records from the BakerHandler, so it needs onKernelCreated to have run
 * with a non-empty user id first.
 */
package com.daltedex.telecom.voip.engine;

import java.util.Locale;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.daltedex.looop.LooopLA;
import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.engine.StateEngine;
import com.daltedex.telecom.actionmanager.playback.PlaybackProgressChangeListener;
import com.daltedex.telecom.tools.debug.TLog;
import android.text.TextUtils;
import com.daltedex.telecom.voip.AppInfo;
import com.daltedex.telecom.voip.MicroCallInterface;
import com.daltedex.telecom.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.telecom.voip.MicroCoreNotifyCallback;
import com.daltedex.telecom.voip.RawRequestCallbackInterface;
import com.daltedex.telecom.voip.TalkStateChangeCallbackInterface;
import com.daltedex.telecom.voip.UserInfo;
import com.daltedex.telecom.voip.baker.BakerHandler;
import com.daltedex.telecom.voip.baker.BakerMessageType;
import com.daltedex.telecom.voip.engine.groupcall.GroupBasicInfo;
import com.daltedex.telecom.voip.engine.groupcall.GroupCoreWrapper;
import com.daltedex.telecom.voip.engine.groupcall.GroupMemberInfo;
import com.daltedex.telecom.voip.engine.groupcall.ICoreWrapperLifeCycleCallback;
import com.daltedex.telecom.voip.util.AudioUtils;
import com.daltedex.telecom.voip.util.EdgeSelector;
import com.daltedex.telecom.voip.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.PjMediaCodecInfo;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.TalkAudioJNI;
import org.pjsip.pjsua2.pjmedia_type;

/**
 * One instance both issues commands and receives results: it is passed as the notify target to
 * Kernel, and as the lifecycle callback to every GroupCoreWrapper it builds.
 */
public class KernelProxy implements IVoipCore, IKernelNotify, AudioRawDataListener, ICoreWrapperLifeCycleCallback {
    private static final String TAG = "KernelProxy";

    private Context mAppCtx;
    private MicroCoreNotifyCallback mVoipCoreNotifyCallback;
    /**
     * Written only on the UI handler in onOnlineStateChange, so isOnline returns the last state
     * delivered there, which can lag the kernel's own state.
     */
    private boolean mIsOnline = false;
    private MicroCallStateChangeCallbackInterface mCallStateCallback;

    private PendingIntent mCpuLockIntent = null;
    /**
     * Holds only the listener from the latest startPlayRecordSoundLocal call with a non-empty
     * stream. onPlaybackComplete reports to it, so an earlier listener is dropped when a new
     * playback starts.
     */
    private PlaybackProgressChangeListener mPlaybackListener;

    /**
     * Static, so each new KernelProxy replaces the kernel that wakeUpCore and sipConnectLost act
     * on. Those helpers reach the kernel of the most recently constructed proxy.
     */
    private static Kernel mKernel;
    /**
     * Keyed by group id. Entries are added only in onCoreWrapperCreated, removed in
     * onCoreWrapperDestroyed, and cleared whenever the BakerHandler is torn down.
     */
    private final HashMap<String, GroupCoreWrapper> mGroupCoreWrapperMap;
    private final HashMap<String, MicroCallInterface> mMicroCallInterfaceMap;
    /**
     * Bound to one user id and replaced in onAccountInfoUpdatedToBaker when a different user is
     * reported. It stays null until the first onKernelCreated with a non-empty id, and group setup
     * and teardown dereference it without a check.
     */
    private BakerHandler mBakerHandler;

    /**
     * Cap on reconnect attempts in onConnectionLost. The static counter is shared by all
     * instances, and only resetRetryCount puts it back to zero.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static int mRetryCount;

    /**
     * The Kernel is built last, so the maps and callbacks are already in place if the kernel
     * reports back during or after its own construction.
     */
    public KernelProxy(Context ctx, MicroCoreNotifyCallback callback, MicroCallStateChangeCallbackInterface callStatusCallback, AppInfo appInfo) {
        mAppCtx = ctx;
        mVoipCoreNotifyCallback = callback;
        mCallStateCallback = callStatusCallback;
        mGroupCoreWrapperMap = new HashMap<>();
        mMicroCallInterfaceMap = new HashMap<>();
        mKernel = new Kernel(ctx, this, appInfo);
    }

    /**
     * Like most commands here, this passes false as the second argument. Only makeMicroCall,
     * notifyCpuAcquired and getAudioDuration pass true, and the first and last of these read a
     * result right after the call returns.
     */
    public void acceptCall(final int cid){
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.acceptCall(cid);
            }
        },false);

    }

    /**
     * Unlike the queued commands, this reads the call id directly on the caller's thread.
     */
    public String getCallId(final int cid){
        return mKernel.getCallId(cid);
    }
    public void startRecord(final int cid,final String filename){
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.startRecord(cid,filename);
            }
        },false);
    }

    public void stopRecord(final int cid){
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.stopRecord(cid);
            }
        },false);
    }

    @Override
    public void setAccountInfo(UserInfo userInfo) {
        TLog.d(TAG,"setAccountInfo: userId=[%s]",userInfo.getUserName());

        // A new UserInfo built from the argument is handed to the worker instead of the caller's
        // own object.
        final UserInfo ui = new UserInfo(userInfo);
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.setAccountInfo(ui);

            }
        } ,false);
    }

    /**
     * Rebuilds baker state only when the user changes. An empty id does nothing, and the same id
     * as the current handler keeps both the handler and the wrappers. For a new id, the old
     * handler is deinitialized and the map cleared. A fresh handler is then created and given this
     * proxy as its group lifecycle callback before initializeHandle runs, and stored groups are
     * restored.
     */
    private void onAccountInfoUpdatedToBaker(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        boolean equals = mBakerHandler == null ? false : TextUtils.equals(mBakerHandler.getUserId(),userId);
        if (!equals) {
            if (mBakerHandler != null) {
                mBakerHandler.deinitializeHandle();
                mGroupCoreWrapperMap.clear();
            }

            mBakerHandler = new BakerHandler(userId);
            mBakerHandler.getGroupRecordHandle().setGroupCoreLifeCycleCallback(this);
            mBakerHandler.initializeHandle();
            restoreGroups();
        }
    }

    /**
     * For each stored id, the wrapper is registered through onCoreWrapperCreated before
     * onCoreWrapperSetup, so it is already in the map when setupWithBakerInfo and onGroupAdded
     * run.
     */
    private void restoreGroups() {
        TLog.d(TAG, String.format("restoreGroups: mBakerHandler=[%s]", mBakerHandler));
        if (mBakerHandler != null) {
            ArrayList<String> groupIds = mBakerHandler.getGroupRecordHandle().getAllGroupIds();
            for (String groupId : groupIds) {
                // Ids already mapped are skipped so an existing wrapper is not replaced. Example:
                // stored ids a and b with a already mapped creates a wrapper only for b.
                if (mGroupCoreWrapperMap.containsKey(groupId)) {
                    TLog.d(TAG, String.format("restoreGroups: groupId=[%s] already added to map, continue!!!", groupId));
                    continue;
                }
                TLog.d(TAG, String.format("restoreGroups: groupId=[%s]", groupId));
                // This restore path is the only place here that passes true as the final
                // constructor argument; onNotifiedGroupAdded, makeGroup and joinGroup pass false.
                GroupCoreWrapper groupCoreWrapper = new GroupCoreWrapper(mKernel, mKernel.getAccount(),
                        groupId, mKernel, StateEngine.getInst(),
                        StateEngine.getInst(), StateEngine.getInst(),
                        this, true);
                onCoreWrapperCreated(groupCoreWrapper);
                onCoreWrapperSetup(groupCoreWrapper);
            }
        }
    }

    @Override
    public void setBusyStatus(final boolean isUserBusy) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.setBusyStatus(isUserBusy);
            }
        },false);

    }

    @Override
    public void notifyNetworkChange() {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.onNetworkChange();
            }
        },false);
    }

    @Override
    public void setEdgeServers(final EdgeSelector.StunServer[] servers) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                // Only the first entry is used: its trimmed host name and its port go to
                // updateEdgeServer. The array must hold at least one server, and that element is
                // read on the worker thread after this method returns.
                mKernel.updateEdgeServer(servers[0].mAddress.getHostName().trim(), servers[0].mAddress.getPort());
            }
        },false);
    }

    @Override
    public void accountError() {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.eventAuthenticateFailed();
            }
        },false);
    }

    /**
     * Group state is torn down before the kernel. The handler is deinitialized and the map cleared
     * only if a handler exists, then the kernel is deinitialized directly on the calling thread
     * rather than queued.
     */
    @Override
    public void deinitCore() {
        if (mBakerHandler != null) {
            mBakerHandler.deinitializeHandle();
            mGroupCoreWrapperMap.clear();
        }
        mKernel.deinit();
    }

    /**
     * Wires the caller's three callbacks into a new proxy, creates the inner call on the worker
     * with the proxy as all three kernel-side callbacks, and then queues the dial. The proxy is
     * returned at once, while dialing happens later on the worker.
     */
    @Override
    public MicroCallInterface makeMicroCall(final String userId, final String phoneNumber, MicroCallStateChangeCallbackInterface microCallStatusCallback, TalkStateChangeCallbackInterface talkstateCallback, RawRequestCallbackInterface rawRequestCallback, final OutgoingCallOptions options) {
        final MicroCallProxy proxy = new MicroCallProxy(this, mKernel);
        proxy.setMicroCallStateChangeCallback(microCallStatusCallback);
        proxy.setTalkStateChangeCallback(talkstateCallback);
        proxy.setRawRequestCallback(rawRequestCallback);

        // Holder that lets the anonymous Runnable hand the created call back, since a captured
        // local variable must be final and cannot be assigned inside it.
        class CallMaker{
            public MicroCall call;
        }
        final CallMaker cm = new CallMaker();

        // This passes true, and cm.call is read on the next line outside the worker, so this
        // relies on the runnable having completed when runInWorkThread returns.
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                cm.call = mKernel.makeMicroCall(userId, phoneNumber, proxy, proxy, proxy);
            }
        },true);

        proxy.setInnterCall(cm.call);
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                CallOpParam prm = new CallOpParam();
                // Headers are added with X-echo-seek first when set, then options.headers in the
                // map's key order. Example: isEchoSeek true with headers {X-a: 1} sends
                // X-echo-seek: 1 and then X-a: 1; a map entry also named X-echo-seek is added as a
                // second header rather than replacing the first.
                if (options.isEchoSeek) {
                    SipHeader hdr1 = new SipHeader();
                    hdr1.setHName("X-echo-seek");
                    hdr1.setHValue("1");
                    prm.getTxOption().getHeaders().add(hdr1);
                }

                // options itself must be non-null; only its headers map may be null.
                if (options.headers != null) {
                    for (String hName : options.headers.keySet()) {
                        SipHeader hdr = new SipHeader();
                        hdr.setHName(hName);
                        hdr.setHValue(options.headers.get(hName));
                        prm.getTxOption().getHeaders().add(hdr);
                    }
                }
                cm.call.dialOut(prm);
            }
        },false);
        return proxy;
    }

    /**
     * The notice is ignored while the kernel has no account. Otherwise the mapped wrapper for that
     * id is reused, or a new one is created and registered. Setup runs in both cases, so a
     * repeated notice refreshes an existing wrapper from the baker records.
     */
    @Override
    public void onNotifiedGroupAdded(String groupId) {
        TLog.d(TAG,String.format("onNotifiedGroupAdded: groupId=[%s]",groupId));
        if (mKernel.getAccount() == null) {
            TLog.d(TAG,"onNotifiedGroupAdded: account is null, return!!!");
        } else {
            GroupCoreWrapper groupCoreWrapper = mGroupCoreWrapperMap.get(groupId);
            if (groupCoreWrapper == null) {
                groupCoreWrapper = new GroupCoreWrapper(mKernel, mKernel.getAccount(),
                        groupId, mKernel, StateEngine.getInst(),
                        StateEngine.getInst(), StateEngine.getInst(),
                        this, false);
                onCoreWrapperCreated(groupCoreWrapper);
            }
            onCoreWrapperSetup(groupCoreWrapper);
        }
    }

    @Override
    public void onCoreWrapperCreated(GroupCoreWrapper groupCoreWrapper) {
        if (groupCoreWrapper == null) {
            TLog.w(TAG,"onCoreWrapperCreated: groupCoreWrapper is null, return!!!");
            return;
        }
        TLog.d(TAG,String.format("onCoreWrapperCreated: groupId=[%s], groupCoreWrapper=[%s]",
                groupCoreWrapper.getGroupId(), groupCoreWrapper));
        // A later wrapper with the same group id replaces the earlier entry.
        mGroupCoreWrapperMap.put(groupCoreWrapper.getGroupId(),groupCoreWrapper);
    }

    /**
     * Pushes the group's stored record into the wrapper, subscribes the wrapper to record changes,
     * and tells it the group was added. This requires a non-null mBakerHandler. It returns early
     * on an empty group id, or when the record is missing or carries a different id.
     */
    @Override
    public void onCoreWrapperSetup(GroupCoreWrapper groupCoreWrapper) {
        if (groupCoreWrapper == null) {
            TLog.w(TAG,"onCoreWrapperSetup: groupCoreWrapper is null, return!!!");
            return;
        }
        String groupId = groupCoreWrapper.getGroupId();
        TLog.d(TAG,String.format("onCoreWrapperSetup: groupId=[%s]",groupId));
        if (TextUtils.isEmpty(groupId)) return;

        GroupBasicInfo groupBasicInfo = mBakerHandler.getGroupRecordHandle().getGroupBasicInfo(groupId);
        if(groupBasicInfo == null || !TextUtils.equals(groupBasicInfo.groupId,groupId)){
            TLog.w(TAG,String.format("onCoreWrapperSetup: invalid groupBasicInfo for groupId=[%s]",groupId));
            return;
        }

        String groupName = groupBasicInfo.groupName;
        String groupCodec = groupBasicInfo.groupCodec;
        String groupFec = groupBasicInfo.groupFec;
        long groupSsrc = groupBasicInfo.groupSsrc;
        int groupType = groupBasicInfo.groupType;

        TLog.d(TAG, String.format("getGroupBasicInfo groupName=[%s], groupCodec=[%s], groupFec=[%s] ssrc=[%d]",groupName, groupCodec, groupFec, groupSsrc));

        // Copying into a HashSet collapses members that are equal under GroupMemberInfo's equals
        // and hashCode into one entry.
        HashSet<GroupMemberInfo> groupMembers = new HashSet<GroupMemberInfo>();
        for (GroupMemberInfo memberInfo : groupBasicInfo.groupMemberInfoList) {
            groupMembers.add(memberInfo);
        }
        // The codec and FEC strings are normalised by processGroupCodec and processGroupFec, and
        // both must be non-null because those helpers call methods on them.
        groupCoreWrapper.setupWithBakerInfo(groupName, groupSsrc, groupType, processGroupCodec(groupCodec), processGroupFec(groupFec), groupMembers);
        mBakerHandler.getGroupRecordHandle().registerRecordChangeCallback(groupCoreWrapper);
        groupCoreWrapper.onGroupAdded();
    }

    /**
     * Unsubscribes from record changes first, then drops the map entry only if it still points to
     * this exact instance. Destroying a stale wrapper therefore leaves a newer one for the same id
     * in place.
     */
    @Override
    public void onCoreWrapperDestroyed(GroupCoreWrapper groupCoreWrapper) {
        if (groupCoreWrapper == null) {
            TLog.w(TAG,"onCoreWrapperDestroyed: groupCoreWrapper is null, return!!!");
            return;
        }
        TLog.d(TAG,String.format("onCoreWrapperDestroyed: groupId=[%s]",groupCoreWrapper.getGroupId()));
        mBakerHandler.getGroupRecordHandle().unregisterRecordChangeCallback(groupCoreWrapper);
        if (mGroupCoreWrapperMap.get(groupCoreWrapper.getGroupId()) == groupCoreWrapper) {
            mGroupCoreWrapperMap.remove(groupCoreWrapper.getGroupId());
        }
    }

    @Override
    public boolean isOnline() {
        return mIsOnline;
    }

    @Override
    public void moveForeGround()
    {
        // The endpoint is checked on the calling thread: without one, the event is dropped rather
        // than queued. moveBackGround follows the same rule.
        if(mKernel.hasEndpoint())
        {
            mKernel.runInWorkThread(new Runnable() {
                @Override
                public void run() {
                    mKernel.eventForeGround();
                }
            },false);
        }
    }

    @Override
    public void moveBackGround()
    {
        if(mKernel.hasEndpoint())
        {
            mKernel.runInWorkThread(new Runnable() {
                @Override
                public void run() {
                    mKernel.eventBackGround();
                }
            },false);
        }
    }

    @Override
    public void notifyCpuAcquired() {
        LogUtil.d("VOIPENGINE","onCpuAcquired");
        // Does nothing without a kernel, and passes true, unlike most queued commands.
        if(mKernel!=null) {
            mKernel.runInWorkThread(new Runnable() {
                @Override
                public void run() {
                    mKernel.onCpuAcquired();
                }
            }, true);
        }

    }

    private void acquireBeforeAPI19() {
        LogUtil.d("VOIPENGINE","acquireBeforeAPI19");
        AlarmManager am = (AlarmManager) mAppCtx.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (90 * 1000), mCpuLockIntent);
    }

    @TargetApi(19)
    private void acquireAfterAPI19() {
        LogUtil.d("VOIPENGINE","acquireAfterAPI19");
        AlarmManager am = (AlarmManager) mAppCtx.getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (90 * 1000), mCpuLockIntent);
    }

    /**
     * Wakes the kernel, then schedules itself again on the MicroCallManager handler 60000 ms
     * later, so one call starts a repeat roughly every minute. The chain stops at the first step
     * where getInstance returns null.
     */
    public void timerWakeup() {
        LogUtil.d("VOIPENGINE","timerWakeup");
        if(mKernel!=null) {
            mKernel.wakeup();
        }

        if (MicroCallManager.getInstance() != null) {
            MicroCallManager.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    timerWakeup();
                }
            }, 60000);
        }
    }

    /**
     * With no MicroCallManager instance the runnable is dropped, so every kernel callback
     * forwarded through here is lost in that case.
     */
    public void runInUiThread(Runnable r) {
        if (MicroCallManager.getInstance() != null) {
            MicroCallManager.getInstance().getHandler().post(r);
        }
    }

    //callback from kernel.

    @Override
    public void onKernelCreated(final String userId) {
        // Baker state is rebuilt before onKernelCreateSuccess inside the same UI runnable, so the
        // listener sees the handler and the restored groups already in place.
        TLog.d(TAG,String.format("onKernelCreated: userId=[%s]",userId));

        runInUiThread(new Runnable() {
            @Override
            public void run() {
                onAccountInfoUpdatedToBaker(userId);

                mVoipCoreNotifyCallback.onKernelCreateSuccess();
            }
        });
    }

    @Override
    public void onKernelCreateFailed() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onKernelCreateFailed();
            }
        });
    }

    /**
     * The kernel's call reports state, talk and raw-request events to a fresh proxy. The proxy
     * reports state changes to the callback given at construction, and the app receives the proxy
     * and the X headers on the UI handler.
     */
    @Override
    public void onIncomingCall(MicroCall c, Map<String, String> xHeaders) {
        final MicroCallProxy proxy = new MicroCallProxy(this, mKernel);
        proxy.setMicroCallStateChangeCallback(mCallStateCallback);

        c.setMicroCallStateChangeCallback(proxy);
        c.setTalkStateChangeCallback(proxy);
        c.setRawRequestCallback(proxy);

        proxy.setInnterCall(c);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onIncomingMicroCall(proxy, xHeaders);
            }
        });
    }

    @Override
    public void onOnlineStateChange(final boolean isOnline) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                // Set just before the listener runs in the same runnable, so a listener that reads
                // isOnline sees the new value.
                mIsOnline = isOnline;
                mVoipCoreNotifyCallback.onOnlineStatusChanged(isOnline);
            }
        });
    }

    @Override
    public void onInComingCall(final int type, final int cid,final String uri,final boolean anonymous,final String options) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onInComingCall(type,cid,uri,anonymous,options);
            }
        });
    }
    @Override
    public void onInComingCallInfo(final String callinfo)
    {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onInComingCallInfo(callinfo);
            }
        });
    }

    @Override
    public void onCallStateChange(final int cid,final int from,final int to,final String json){
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onCallStateChange(cid,from,to,json);
            }
        });
    }

    @Override
    public void startPlayRecordSoundLocal(byte[] soundStream, String callInterfaceId, PlaybackProgressChangeListener playbackListener) throws Exception {
        // A null or empty stream returns before the listener is stored.
        if(null == soundStream || 0 == soundStream.length) {
            TLog.w(TAG, "startPlayRecordSoundLocal: invalid argument, return!!!");
            return;
        }
        mPlaybackListener = playbackListener;

        MicroCallInterface microCallInterface = mMicroCallInterfaceMap.get(callInterfaceId);
        GroupCoreWrapper groupCallWrapper = mGroupCoreWrapperMap.get(callInterfaceId);

        // Routing by id: a group wrapper with that id wins, then a mapped call interface, and
        // otherwise playback goes offline through TalkAudioJNI on the worker.
        if(groupCallWrapper != null) {
            groupCallWrapper.playLocalAudio(soundStream);
        } else if (microCallInterface != null){
            microCallInterface.playLocalAudio(soundStream);
        } else {
            playOfflineVoice(soundStream);
        }
    }

    private void playOfflineVoice(final byte[] soundStream) {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                TalkAudioJNI.startPlay(soundStream, 0);
            }
        }, false);
    }

    /**
     * Stop always goes straight to TalkAudioJNI.stopPlay, whichever route started the playback.
     */
    @Override
    public void stopPlayRecordSoundLocal() throws Exception {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                TalkAudioJNI.stopPlay();
            }
        },false);
    }

    @Override
    public void onPlaybackComplete() {
        // Reports to whichever listener was stored last, and does nothing if none was stored.
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                if(mPlaybackListener != null) {
                    mPlaybackListener.onComplete();
                }
            }
        });
    }

    @Override
    public void startRecordOfflineVoice(final String userData) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                // Focus is requested with argument 1 before recording starts and released with the
                // same argument after it stops in stopRecordOfflineVoice, both on the worker, so
                // each request pairs with one release.
                AudioUtils.requestAudioFocus(1);
                mKernel.startRecordOfflineVoice(userData);
            }
        },false);
    }

    /**
     * The wrapper has a null group id and is not put in the map here. Only onCoreWrapperCreated
     * adds entries, so it joins the map only if it reports itself through that callback.
     * makeGroupCall's result is returned unchanged, and joinGroup follows the same pattern.
     */
    @Override
    public int makeGroup(HashSet<String> invitees, int groupType) {
        GroupCoreWrapper groupCoreWrapper = new GroupCoreWrapper(mKernel, mKernel.getAccount(),
                null, mKernel, StateEngine.getInst(),
                StateEngine.getInst(), StateEngine.getInst(),
                this, false);
        return groupCoreWrapper.makeGroupCall(invitees, groupType);
    }

    @Override
    public boolean setOption(final int option, final OptionParam optionParam) {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.setOption(option, optionParam);
            }
        },false);
        // True is returned before the option is applied on the worker, so the result says nothing
        // about whether the kernel accepted it. setCallOption does the same.
        return true;
    }

    @Override
    public boolean setCallOption(final int cid, final int option, final OptionParam optionParam){
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.setCallOption(cid, option, optionParam);
            }
        },false);
        return true;
    }

    @Override
    public void playDigits(final char digit, final int cid){
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.playDigits(digit, cid);
            }
        },false);
    }

    @Override
    public void makeCall(final int type, final String peer, final int callId, final boolean preferRelay, final String callerDisplay, final String options){
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.makeCall(type, peer, callId, preferRelay, callerDisplay, options);
            }
        },false);
    }
    @Override
    public void hangUp(final int code, final int cid){
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.hangUp(code, cid);
            }
        },false);
    }
    @Override
    public void makeCallbackCall(final int cid){
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.makeCallbackCall(cid);
            }
        },false);
    }
    @Override
    public void convertCall(final String number){
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.convertCall(number);
            }
        },false);
    }

    @Override
    public int getCallType(final int cid) {
        return mKernel.getCallType(cid);
    }

    @Override
    public int getCallCategory(final int cid) {
        return mKernel.getCallCategory(cid);
    }

    @Override
    public int getCallStatus(final int cid) {
        return mKernel.getCallStatus(cid);
    }

    @Override
    public int joinGroup(String groupId) {
        GroupCoreWrapper groupCoreWrapper = new GroupCoreWrapper(mKernel, mKernel.getAccount(),
                null, mKernel, StateEngine.getInst(),
                StateEngine.getInst(), StateEngine.getInst(),
                this, false);
        return groupCoreWrapper.joinGroup(groupId);
    }

    @Override
    public void stopRecordOfflineVoice(final boolean abort) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.stopRecordOfflineVoice(abort);
                AudioUtils.releaseAudioFocus(1);
            }
        },false);
    }

    /**
     * This overload leaves the runnable's header map at its empty default, so the kernel gets an
     * empty map rather than null. The four-argument overload passes the caller's map as is.
     */
    @Override
    public void sendMessage(String recipient, String content, int requestId) {
        final SendMessageRunnable smr = new SendMessageRunnable();
        smr.mRecipient = recipient;
        smr.mContent = content;
        smr.mRequestId = requestId;
        mKernel.runInWorkThread(smr, false);
    }
    @Override
    public void sendMessage(String recipient, String content, Map<String, String> headers, int requestId) {
        final SendMessageRunnable smr = new SendMessageRunnable();
        smr.mRecipient = recipient;
        smr.mContent = content;
        smr.mRequestId = requestId;
        smr.mAdditionalHeaders = headers;
        mKernel.runInWorkThread(smr, false);
    }

    @Override
    public void sendOfflineVoice(String recipient, String messageContent, int requestId) {
        final SendOfflineVoiceRunnable sovr = new SendOfflineVoiceRunnable(recipient, messageContent, requestId);
        mKernel.runInWorkThread(sovr, false);
    }

    @Override
    public void sendQueryMessage(){
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.sendQueryMessage();
            }
        },false);
    }

    @Override
    public void setCarrierInfo(final String name,final String ex) {
        mKernel.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                mKernel.setCarrier(name,ex);
            }
        },false);
    }

    /**
     * Called directly on the caller's thread, with no handoff to the worker.
     */
    public void setAudioRawData(int sampleRate, short[] rawData, int len) {
        mKernel.setAudioRawData(sampleRate, rawData, len);
    }

    @Override
    public void onBadPassword() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onBadPassword();
            }
        });
    }

    @Override
    public void onUnsupportedVersion() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onUnsupportedVersion();
            }
        });
    }

    /**
     * Gives at most MAX_RETRY_COUNT attempts until resetRetryCount is called. Example: with the
     * count at 4, it rises to 5 and a retry runs; the next loss logs and returns at once. The
     * counter rises before mKernel is checked, so a loss with no kernel still uses up an attempt.
     */
    @Override
    public void onConnectionLost() {
        LogUtil.d(TAG, "onConnectionLost enter");
        if (mRetryCount >= MAX_RETRY_COUNT) {
            LogUtil.d(TAG, "onConnectionLost touch max retry count!");
            return;
        }
        mRetryCount++;
        if (mKernel != null) {
            // resumeProxy runs on the MicroCallManager handler, and only after it returns is
            // doReconnect queued on the worker, so reconnecting starts after the proxy is resumed.
            if(LooopLA.isInitialized()) {
                MicroCallManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        MicroCallManager.getInstance().getAssist().resumeProxy();
                        mKernel.runInWorkerThread(new Runnable() {
                            @Override
                            public void run() {
                                mKernel.doReconnect();
                            }
                        },false);
                    }
                });
            }
            else {
                // LooopLA is not initialized: set it up again instead of reconnecting
                if(MicroCallManager.getInstance() != null && MicroCallManager.getInstance().getAssist() != null) {
                    LooopLA.init(MicroCallManager.getInstance().getAssist(), WalkieTalkie.getContext());
                    MicroCallManager.getInstance().getAssist().onLooopReady();
                    LooopLA.accountUpdated();
                }
            }
        }
    }

    @Override
    public void onRecordStatus(final int status, final String userData, final int timeLen, byte[] stream) {

        final int mStatus = status;
        final String mUserData = userData;
        final int mDuration = timeLen;
        // The stream is cloned before posting, so the listener gets its own copy even if the
        // kernel reuses the array after this returns. The stream must be non-null.
        final byte[] mStream = stream.clone();
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onRecordStatus(mStatus, mUserData, mDuration, mStream);
            }
        });
    }

    @Override
    public void onReceiveOfflineVoice(String peerId, String owner, String pullUrl,
                                      long timeStamp, int duration, long roomId,
                                      long sentenceId, int senderRole) {
        LogUtil.d("VOIPENGINE", "onReceiveOfflineVoice peerId:%s, owner:%s, pullUrl:%s, timestamp:%d, duration:%d, roomId:%d, sentenceId:%d",peerId, owner, pullUrl, timeStamp, duration, roomId, sentenceId);

        final String mPeerId = peerId;
        final String mOwner = owner;
        final String mPullUrl = pullUrl;
        final long mTimestamp = timeStamp;
        final int mDuration = duration;
        final int mSenderRole = senderRole;
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onOfflineVoice(mPeerId, mOwner, mPullUrl, mTimestamp, mDuration, roomId, sentenceId, mSenderRole);
            }
        });
    }

    public void onReceiveMessage(final String peerId, final String content , final Map<String,String> xHeaders) {
        TLog.d(TAG, "onReceiveMessage: [IGNORED MESSAGE] peerId=[%s], content=[%s]", peerId, content);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void onReceive3rdPartyVideoMessage(final String peerId, final String content){
        final String mPeerID = peerId;
        final String mContent = content;
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onReceive3rdPartyVideoMessage(mPeerID,mContent);
            }
        });
    }

    /**
     * Blocks with the true flag and then reads the duration. If the runnable had not run,
     * getDuration would return its initial 0.
     */
    @Override
    public long getAudioDuration(byte[] soundStream) {
        GetAudioDurationRunnable runnable = new GetAudioDurationRunnable(soundStream);
        mKernel.runInWorkThread(runnable, true);
        return runnable.getDuration();
    }

    @Override
    public void onArbitraryMessageSent(int requestId, int status, long serverAckTimestamp) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onArbitraryMessageSent(requestId, status, serverAckTimestamp);
            }
        });
    }

    /**
     * The null check runs on the calling thread. Inside the posted runnable, only RECORD_CHANGED
     * and NEW_MESSAGE trigger a sync, and other types are ignored.
     */
    @Override
    public void onBakerDataChanged(BakerMessageType bakerMessageType) {
        TLog.d(TAG, String.format("onBakerDataChanged: bakerMessageType=[%s]", bakerMessageType));
        if (mBakerHandler == null) {
            TLog.w(TAG, "onBakerDataChanged: mBakerHandler is null, return!!!");
            return;
        }
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (bakerMessageType == BakerMessageType.RECORD_CHANGED) {
                    mBakerHandler.syncRecord();
                } else if(bakerMessageType == BakerMessageType.NEW_MESSAGE) {
                    mBakerHandler.syncMessage();
                }
            }
        });
    }

    /**
     * Does nothing before any proxy has been constructed; sipConnectLost follows the same rule.
     */
    public static void wakeUpCore() {
        if (mKernel != null) {
            mKernel.wakeup();
        }
    }

    public static void sipConnectLost() {
        if (mKernel != null) {
            mKernel.onConnectionLost();
        }
    }

    /**
     * The only place the onConnectionLost counter returns to zero.
     */
    public static void resetRetryCount() {
        mRetryCount = 0;
    }

    //internal function
    private String processGroupFec(String raw) {
        // without an "encoding" part, fall back to a fixed FEC setting
        int i = raw.indexOf("encoding");
        // Keeps everything from the first "encoding" onward, prefixed with a space. Example:
        // "fec;encoding-id=2" gives " encoding-id=2". raw must be non-null.
        if (i >= 0) {
            return " " + raw.substring(i);
        } else {
            return " encoding-id=5; ss-fssi=n:7,k:5";
        }
    }

    /**
     * Always builds an audio codec info with one channel. "opus" is matched case-sensitively and
     * checked first; "ilbc" is matched case-insensitively. Example: "opus/48000" gives opus at
     * 16000 Hz with payload type 124, "iLBC" gives 8000 Hz with 104, and "PCMU" matches neither,
     * leaving clock rate, name and payload type unset.
     */
    private PjMediaCodecInfo processGroupCodec(String codec) {
        PjMediaCodecInfo codecInfo = new PjMediaCodecInfo();
        codecInfo.setType(pjmedia_type.PJMEDIA_TYPE_AUDIO);
        codecInfo.setChannelCnt(1);
        if (codec.contains("opus")) {
            codecInfo.setClockRate(16000);
            codecInfo.setEncodingName("opus");
            codecInfo.setPt(124);
        } else if (codec.toLowerCase(Locale.ROOT).contains("ilbc")) {
            codecInfo.setClockRate(8000);
            codecInfo.setEncodingName("iLBC");
            codecInfo.setPt(104);
        }
        return codecInfo;
    }

    /**
     * The sendMessage overloads fill these public fields before queuing. The defaults are empty
     * strings, 0 and an empty map.
     */
    private class SendMessageRunnable implements Runnable
    {
        public String mRecipient = "";
        public String mContent = "";
        public int mRequestId = 0;
        public Map<String,String> mAdditionalHeaders = new HashMap<>();
        @Override
        public void run() {
            mKernel.sendMessage(mRecipient, mContent, mAdditionalHeaders, mRequestId);
        }
    }
    /**
     * Carries the offline voice message fields to the worker, where run passes them to
     * sendOfflineVoiceMsg unchanged.
     */
    private class SendOfflineVoiceRunnable implements Runnable {
        String recipient = "";
        String messageContent = "";
        int requestId = 0;

        SendOfflineVoiceRunnable(String recipient, String messageContent, int requestId) {
            this.recipient = recipient;
            this.messageContent = messageContent;
            this.requestId = requestId;
        }

        @Override
        public void run() {
            mKernel.sendOfflineVoiceMsg(this.recipient, this.messageContent, this.requestId);
        }
    }

    /**
     * The duration is written on the worker and read by the caller after the blocking run. It
     * starts at 0.
     */
    private class GetAudioDurationRunnable implements Runnable {
        private byte[] mSoundStream;
        private long duration;

        public GetAudioDurationRunnable(byte[] soundStream) {
            mSoundStream = soundStream;
            duration = 0;
        }

        public long getDuration() {
            return duration;
        }

        @Override
        public void run() {
            duration = mKernel.getAudioDuration(mSoundStream);
        }
    }
}
