/*
 * Holds the live group calls keyed by group id, with every access synchronized on the single
 * instance so concurrent callers see one consistent map.
 */
package com.daltedex.telecom.actionmanager.microcall;

import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;
import com.daltedex.telecom.voip.engine.groupcall.GroupCoreWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of the live group calls, by group id.
 */
public class MicroCallActionManager {
    private static final MicroCallActionManager sInst = new MicroCallActionManager();
    /**
     * Insertion order is kept, and putting an existing id again replaces its value without moving
     * it.
     */
    private final Map<String, GroupCallInterface> mGroups = new LinkedHashMap<>();

    public static MicroCallActionManager getInst() {
        return sInst;
    }

    public synchronized GroupCallInterface getGroupCallInterface(String groupId) {
        return groupId == null ? null : mGroups.get(groupId);
    }

    public synchronized void addGroup(GroupCoreWrapper wrapper) {
        // Null or empty ids are skipped, so such a wrapper can never be looked up by id.
        if (wrapper.getGroupId() != null && !wrapper.getGroupId().isEmpty()) {
            mGroups.put(wrapper.getGroupId(), wrapper);
        }
    }

    public synchronized void removeGroup(String groupId) {
        mGroups.remove(groupId);
    }

    public synchronized List<String> getAllGroupIds() {
        // Returns a copy, so callers may iterate over it while groups are added or removed.
        return new ArrayList<>(mGroups.keySet());
    }
}
