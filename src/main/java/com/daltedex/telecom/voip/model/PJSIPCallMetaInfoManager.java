package com.daltedex.telecom.voip.model;

import com.daltedex.telecom.db.model.PJSIPCallInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The SIP call records of the groups, by group id.
 */
public class PJSIPCallMetaInfoManager {
    private static final PJSIPCallMetaInfoManager sInst = new PJSIPCallMetaInfoManager();
    private final Map<String, PJSIPCallInfo> mRecords = new HashMap<>();

    public static PJSIPCallMetaInfoManager getInst() {
        return sInst;
    }

    /** The record of the group, or an empty one (peer "") when there is none. */
    public synchronized PJSIPCallInfo getPJSIPCallMetaInfo(String groupId) {
        PJSIPCallInfo info = mRecords.get(groupId);
        return info != null ? info : new PJSIPCallInfo();
    }

    public synchronized boolean existsPJSIPCall(String groupId) {
        return mRecords.containsKey(groupId);
    }

    public synchronized void addOrUpdatePJSIPCallRecord(String groupId, PJSIPCallInfo info) {
        if (groupId == null || groupId.isEmpty() || info == null) {
            throw new IllegalArgumentException("addOrUpdatePJSIPCallRecord: no group id or record");
        }
        mRecords.put(groupId, info);
    }

    public synchronized void deletePJSIPCallRecord(String groupId) {
        mRecords.remove(groupId);
    }
}
