/*
 * Holds one member's user id and its joined and online flags. Equality and hash use userId alone,
 * so a HashSet keeps one entry per user, and updating the flags does not change how the entry is
 * found.
 */
package com.daltedex.telecom.voip.engine.groupcall;

/**
 * A member of a group: equal by user id.
 */
public class GroupMemberInfo {
    public String userId;
    public boolean hasJoinedGroup;
    public boolean isOnline;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupMemberInfo)) {
            return false;
        }
        String other = ((GroupMemberInfo) o).userId;
        // Two members with null ids count as equal, matching hashCode's 0 for null.
        return userId == null ? other == null : userId.equals(other);
    }

    @Override
    public int hashCode() {
        return userId == null ? 0 : userId.hashCode();
    }

    @Override
    public String toString() {
        return "GroupMemberInfo{" + userId + ", joined=" + hasJoinedGroup + ", online=" + isOnline + "}";
    }
}
