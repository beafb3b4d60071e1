/*
 * Starts creating or joining a group; each method returns an int set by the implementation.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import java.util.HashSet;

/**
 * Creates and joins groups.
 */
public interface IGroupOperationDelegate {
    int makeGroup(HashSet<String> invitees, int groupType);

    int joinGroup(String groupId);
}
