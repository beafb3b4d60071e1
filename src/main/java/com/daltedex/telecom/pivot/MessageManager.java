/*
 * Manages the signed-in user's chat messages. Storage goes through a MessageBundleAccessor opened
 * per user by initialize, and sending goes through MicroCallManager's VoIP core. Every public
 * method holds the instance lock, and while no accessor is open, queries give null, an empty list
 * or -1. send parks each bundle under a fresh request id in mPendingSends. onMessageSent later
 * takes it out by that id, writes SENT or UNSENT back to the store and tells StateDriver. Messages
 * leave this class as JSON strings built by toJson.
 */
package com.daltedex.telecom.pivot;

import android.util.Base64;
import android.util.SparseArray;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.engine.StateDriver;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.model.MessageBundleAccessor;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.voip.engine.IVoipCore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The chat messages of the signed-in user: kept through MessageBundleAccessor, sent through the
 * VoIP core as SIP messages (each send with its own request id, as message indexes are counted per
 * peer), reported back to the app as JSON objects with WalkieTalkie's GROUP_MESSAGE_* keys.
 */
public class MessageManager {
    private static final String TAG = "MessageManager";
    /**
     * Created eagerly, so getInst never returns null.
     */
    private static final MessageManager sInst = new MessageManager();

    private IWalkieTalkieCallback mCallback;
    private MessageBundleAccessor mAccessor;
    private String mUserId;
    /**
     * Bundles waiting for the core's answer, keyed by request id. An entry is removed when
     * onMessageSent handles its id, and all entries are dropped on deinitialize.
     */
    private final SparseArray<MessageBundle> mPendingSends = new SparseArray<>();
    /**
     * Pre-incremented in send, so the first request id is 1.
     */
    private int mLastRequestId;
    /**
     * Per-group keyword for the next saveAsyncSound. That call removes it, so it applies to one
     * clip only.
     */
    private final Map<String, String> mAsyncVoiceInfo = new HashMap<>();

    public static MessageManager getInst() {
        return sInst;
    }

    public void setWalkieTalkieCallback(IWalkieTalkieCallback callback) {
        // Within this class only retryDownloadMessage reports through this callback; a null
        // callback skips that report.
        mCallback = callback;
    }

    public synchronized void initialize(String uid) {
        // The previous user's accessor is deinitialized before a new one is built for uid, so two
        // user stores are not held at once.
        if (mAccessor != null) {
            mAccessor.deinitialize();
        }
        mUserId = uid;
        mAccessor = new MessageBundleAccessor(WalkieTalkie.getContext());
        mAccessor.initialize(uid);
    }

    public synchronized void deinitialize() {
        if (mAccessor != null) {
            mAccessor.deinitialize();
            mAccessor = null;
        }
        // Clearing pending sends means a late onMessageSent for an old request id finds nothing
        // and returns at once.
        mPendingSends.clear();
    }

    private String toJson(MessageBundle b) {
        if (b == null) {
            return null;
        }
        JSONObject jo = new JSONObject();
        try {
            // Attributes are written last, so an attribute whose key matches one of these names
            // replaces the value written here.
            jo.put(WalkieTalkie.GROUP_MESSAGE_INDEX, b.messageIndex);
            jo.put(WalkieTalkie.GROUP_MESSAGE_TYPE, b.messageType);
            jo.put(WalkieTalkie.GROUP_MESSAGE_TIME, b.timestamp);
            jo.put(WalkieTalkie.GROUP_MESSAGE_GENERATORS, b.senderId);
            jo.put(WalkieTalkie.GROUP_MESSAGE_SEND_STATUS, b.transmissionStatus);
            jo.put(WalkieTalkie.GROUP_MESSAGE_TEXT, b.contentBundle.getString("text", ""));
            jo.put("keyword", b.keyword);
            for (Map.Entry<String, String> a : b.attributes.entrySet()) {
                jo.put(a.getKey(), a.getValue());
            }
        } catch (JSONException e) {
            // A failed put is only logged; the JSON built so far is still returned.
            TLog.printStackTrace(e);
        }
        return jo.toString();
    }

    private List<String> toJson(List<MessageBundle> bundles) {
        // A null list gives an empty list, never null.
        List<String> out = new ArrayList<>();
        if (bundles != null) {
            for (MessageBundle b : bundles) {
                out.add(toJson(b));
            }
        }
        return out;
    }

    public synchronized String getMessage(String peerId, long index) {
        return mAccessor == null ? null : toJson(mAccessor.findMessageBundleByIndex(peerId, index));
    }

    public synchronized List<String> loadMessages(String peerId, long fromIndex, int count) {
        return mAccessor == null ? new ArrayList<String>() : toJson(mAccessor.findMessageBundlesByIndex(peerId, fromIndex, count));
    }

    public synchronized long getMessageMaxIndex(String peerId) {
        return mAccessor == null ? -1 : mAccessor.getMessageMaxIndex(peerId);
    }

    public synchronized void setMessageAttribute(String peerId, long[] indexes, String key, String value) {
        if (mAccessor != null) {
            mAccessor.setMessageAttributes(peerId, indexes, key, value);
        }
    }

    public synchronized List<String> findMessageByAttribute(String peerId, String key, String value) {
        return mAccessor == null ? new ArrayList<String>() : toJson(mAccessor.findMessageByAttribute(peerId, key, value));
    }

    private MessageBundle newBundle(String peerId, int type, int status, String text, String keyword) {
        MessageBundle b = new MessageBundle();
        // The random UUID is sent to the peer as unique_id and also serves as an async sound's
        // sound id. messageIndex stays 0 until save sets it.
        b.messageUniqueId = UUID.randomUUID().toString();
        b.peerId = peerId;
        b.senderId = mUserId;
        b.messageType = type;
        b.transmissionStatus = status;
        b.timestamp = System.currentTimeMillis();
        b.keyword = keyword;
        if (text != null) {
            b.contentBundle.putString("text", text);
        }
        return b;
    }

    /**
     * Returns -1 with no accessor open. Otherwise it returns the accessor's index and also writes
     * it into the bundle, which send and onMessageSent read.
     */
    private long save(MessageBundle b) {
        if (mAccessor == null) {
            return -1;
        }
        long index = mAccessor.saveMessageBundle(b);
        b.messageIndex = index;
        return index;
    }

    private void send(MessageBundle b) {
        MicroCallManager mcm = MicroCallManager.getInstance();
        IVoipCore core = mcm == null ? null : mcm.getVoipCore();
        // A request id is taken even when the send fails at once, so that failure is reported
        // through onMessageSent like a real answer.
        int requestId = ++mLastRequestId;
        // With no core, or an index below 0, the bundle is parked and at once reported failed. Its
        // stored status becomes UNSENT and StateDriver hears of the failure. Java monitors are
        // reentrant, so calling the synchronized onMessageSent here does not block.
        if (core == null || b.messageIndex < 0) {
            mPendingSends.put(requestId, b);
            onMessageSent(requestId, false, 0);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("unique_id", b.messageUniqueId);
            body.put("type", b.messageType);
            body.put("sender", b.senderId);
            body.put("content", b.contentBundle.getString("text", ""));
            body.put("keyword", b.keyword);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
        }
        // Parked before the core call, so an answer given on this thread during sendMessage
        // already finds the bundle.
        mPendingSends.put(requestId, b);
        core.sendMessage(b.peerId, body.toString(), requestId);
    }

    public synchronized long sendTextMessage(String toId, String content, String properties) {
        MessageBundle b = newBundle(toId, WalkieTalkie.MESSAGE_TYPE_PLAIN_TEXT, WalkieTalkie.SENDING, content, null);
        // A message that could not be stored is not sent, and the caller gets -1.
        if (save(b) < 0) {
            return -1;
        }
        send(b);
        return b.messageIndex;
    }

    public synchronized long generateResourceMessage(String toId, String properties) {
        // Only stores an UNSENT placeholder and returns its index; sendResourceMessage later fills
        // that index's content and sends it.
        return save(newBundle(toId, WalkieTalkie.MESSAGE_TYPE_KEY_RESOURCE, WalkieTalkie.UNSENT, null, null));
    }

    public synchronized void sendResourceMessage(String toId, long id, String content, String keyword) {
        MessageBundle b = mAccessor == null ? null : mAccessor.findMessageBundleByIndex(toId, id);
        if (b == null) {
            return;
        }
        // The new content and SENDING status are saved before the send, so the store shows the
        // message in flight.
        b.contentBundle.putString("text", content);
        b.keyword = keyword;
        b.transmissionStatus = WalkieTalkie.SENDING;
        mAccessor.saveMessageBundle(b);
        send(b);
    }

    public synchronized long sendUserDefineMessage(String toId, String content, String keyword) {
        MessageBundle b = newBundle(toId, WalkieTalkie.MESSAGE_TYPE_USER_DEFINED, WalkieTalkie.SENDING, content, keyword);
        if (save(b) < 0) {
            return -1;
        }
        send(b);
        return b.messageIndex;
    }

    public synchronized long insertLocalMessage(String peerId, String content, String keyword) {
        // Local messages are stored already SENT and never go through send.
        return save(newBundle(peerId, WalkieTalkie.MESSAGE_TYPE_LOCAL_MESSAGE, WalkieTalkie.SENT, content, keyword));
    }

    public synchronized void retrySendMessage(String peerId, long index) {
        // An unknown index does nothing. Otherwise the stored bundle goes back to SENDING and is
        // sent again under a new request id.
        MessageBundle b = mAccessor == null ? null : mAccessor.findMessageBundleByIndex(peerId, index);
        if (b != null) {
            b.transmissionStatus = WalkieTalkie.SENDING;
            mAccessor.saveMessageBundle(b);
            send(b);
        }
    }

    /** Messages arrive whole with their SIP message, so there is nothing to fetch again. */
    public synchronized void retryDownloadMessage(String peerId, long index) {
        MessageBundle b = mAccessor == null ? null : mAccessor.findMessageBundleByIndex(peerId, index);
        if (mCallback != null) {
            // Success only means the message exists locally; a missing message or no accessor
            // reports failure.
            mCallback.onDownloadMessage(peerId, index, b == null ? IWalkieTalkieCallback.DOWNLOAD_FAILED : IWalkieTalkieCallback.DOWNLOAD_SUCCESS);
        }
    }

    public synchronized void deleteMessages(String peerId, long[] indexes) {
        if (mAccessor != null) {
            mAccessor.deleteMessageBundle(peerId, indexes);
        }
    }

    public synchronized void setAsyncVoiceInfo(String groupId, String options) {
        mAsyncVoiceInfo.put(groupId, options);
    }

    /** Keeps a recorded voice clip as an async-sound message of the group. */
    public synchronized long saveAsyncSound(String groupId, byte[] audio, int duration) {
        // The clip is saved as SENT and is not passed to send.
        MessageBundle b = newBundle(groupId, WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND, WalkieTalkie.SENT, null,
                mAsyncVoiceInfo.remove(groupId));
        // getSoundData finds the clip by this id through findMessageBundleByUniqueId.
        b.contentBundle.putString(WalkieTalkie.GROUP_MESSAGE_SOUND_ID, b.messageUniqueId);
        b.contentBundle.putString(WalkieTalkie.GROUP_MESSAGE_DURATION, String.valueOf(duration));
        // Null audio is stored as "", so getSoundData later returns a zero-length array rather
        // than null.
        b.contentBundle.putString("audio", Base64.encodeToString(audio == null ? new byte[0] : audio, Base64.NO_WRAP));
        return save(b);
    }

    /** The audio of an async-sound message, by its sound id. */
    public synchronized byte[] getSoundData(String groupId, String soundId) {
        MessageBundle b = mAccessor == null ? null : mAccessor.findMessageBundleByUniqueId(groupId, soundId);
        if (b == null || b.contentBundle.getString("audio") == null) {
            return null;
        }
        return Base64.decode(b.contentBundle.getString("audio"), Base64.NO_WRAP);
    }

    /** The core's answer to a sent message, by the request id that send gave it. */
    public synchronized void onMessageSent(int requestId, boolean ok, long serverTimestamp) {
        // The entry is removed first, so a repeated answer for the same id returns at the null
        // check.
        MessageBundle pending = mPendingSends.get(requestId);
        mPendingSends.remove(requestId);
        if (pending == null) {
            return;
        }
        String peerId = pending.peerId;
        int messageIndex = (int) pending.messageIndex;
        // The bundle is read again from the store rather than reusing the pending copy, so changes
        // saved since the send survive the status write.
        MessageBundle b = mAccessor == null ? null : mAccessor.findMessageBundleByIndex(peerId, messageIndex);
        if (b != null) {
            b.transmissionStatus = ok ? WalkieTalkie.SENT : WalkieTalkie.UNSENT;
            mAccessor.saveMessageBundle(b);
        }
        // StateDriver is told even when the message is no longer in the store.
        if (ok) {
            StateDriver.getInst().onSuccessfullySentMessage(peerId, messageIndex);
        } else {
            StateDriver.getInst().onFailSentMessage(peerId, messageIndex);
        }
    }
}
