/*
 * Keeps the per-group session identifiers (call id, ssrc id, csrc) in step with a persisted record
 * keyed by group id. Construction either restores these from an existing record or creates and
 * stores a fresh one. onCsrcUpdated rewrites the record and onQuitGroup deletes it, so a later
 * helper for the same group starts anew.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.db.model.PJSIPCallInfo;
import com.daltedex.telecom.tools.debug.TLog;
import android.text.TextUtils;
import com.daltedex.telecom.voip.engine.CallWrapper;
import com.daltedex.telecom.voip.model.PJSIPCallMetaInfoManager;

import java.util.Random;

import org.pjsip.pjsua2.PjMediaCodecInfo;
import org.pjsip.pjsua2.SipCallMetadata;

/**
 *      群呼信息持久化
 */
class GroupCallInfoHelper {
    private static final String TAG = "GroupCallInfoHelper";

    // session properties
    private String mGroupId;
    private String mCallId = null;
    long ssrc;
    long ssrcId;
    long csrc;
    String fec;
    PjMediaCodecInfo codecInfo;

    /**
     * A record with an empty peer id is treated as absent, and a new record is stored. That record
     * has no call id, because no call wrapper is passed from here.
     */
    GroupCallInfoHelper(String groupId) {
        mGroupId = groupId;
        PJSIPCallInfo metaInfo = PJSIPCallMetaInfoManager.getInst().getPJSIPCallMetaInfo(groupId);
        TLog.d(TAG, "initialize: metaInfo=[%s], groupId=[%s]", metaInfo, groupId);
        if (TextUtils.isEmpty(metaInfo.getPeerId())) {
            onCreateNewGroup(groupId, null);
        } else {
            mCallId = metaInfo.getCallId();
            ssrcId = metaInfo.getSsrcId();
            csrc = metaInfo.getCsrc();
        }
    }

    void onCreateNewGroup(String groupId, CallWrapper callWrapper) {
        if (TextUtils.isEmpty(groupId)) {
            TLog.w(TAG, "onCreateNewGroup: groupId is empty, return!!!");
            return;
        }
        // An existing record is left untouched, so its stored ssrc id and call id are not replaced
        // by a new random value.
        if (PJSIPCallMetaInfoManager.getInst().existsPJSIPCall(groupId)) {
            TLog.w(TAG, String.format("onCreateNewGroup: groupId=[%s] exists in database, return!!!", groupId));
            return;
        }
        if (callWrapper != null) {
            try {
                // A failure to read the metadata is only logged, and the record is then stored
                // with whatever mCallId already holds.
                SipCallMetadata sipCallMetaData = callWrapper.getSipMetaData();
                mCallId = sipCallMetaData.getCallId();
            } catch (Exception e) {
                TLog.printStackTrace(e);
            }
        }
        mGroupId = groupId;
        // random ssrc id for app
        ssrcId = Math.abs(new Random().nextLong());
        csrc = 0;
        PJSIPCallInfo pcmi = new PJSIPCallInfo();
        pcmi.setPeerId(mGroupId);
        pcmi.setCallId(mCallId);
        pcmi.setSsrcId(ssrcId);
        pcmi.setCsrc(csrc);
        try {
            PJSIPCallMetaInfoManager.getInst().addOrUpdatePJSIPCallRecord(mGroupId, pcmi);
        } catch (IllegalArgumentException e) {
            TLog.printStackTrace(e);
        }
    }

    void onQuitGroup() {
        PJSIPCallMetaInfoManager.getInst().deletePJSIPCallRecord(mGroupId);
    }

    void onCsrcUpdated(long csrc) {
        TLog.d(TAG, String.format("onCsrcUpdated: csrc=[%d]", csrc));
        PJSIPCallInfo metaInfo = PJSIPCallMetaInfoManager.getInst().getPJSIPCallMetaInfo(mGroupId);
        if (metaInfo == null) {
            TLog.w(TAG, "onCsrcUpdated: metaInfo is null, return!!!");
            return;
        }
        metaInfo.setCsrc(csrc);
        try {
            PJSIPCallMetaInfoManager.getInst().addOrUpdatePJSIPCallRecord(mGroupId, metaInfo);
            // The field changes only after the write succeeds, so a failed write leaves the
            // previous in-memory csrc in place.
            this.csrc = csrc;
        } catch (IllegalArgumentException e) {
            TLog.printStackTrace(e);
        }
    }
}
