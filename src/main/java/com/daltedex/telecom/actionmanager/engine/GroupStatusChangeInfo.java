package com.daltedex.telecom.actionmanager.engine;

import java.util.HashSet;

/**
 * The details of a group change: the new name or the members concerned.
 */
public class GroupStatusChangeInfo {
    public String groupName;
    public HashSet<String> memberIds = new HashSet<>();

    @Override
    public String toString() {
        return "GroupStatusChangeInfo{" + groupName + ", " + memberIds + "}";
    }
}
