package com.daltedex.telecom.voip.engine.groupcall;

/**
 * The SIP URIs of group calls.
 */
class GroupUtils {
    static final String GROUP_DOMAIN = "dialer.group.vendor.example";

    /** The URI a new group is created at. */
    static String formatInviteUri() {
        return "sip:invite@" + GROUP_DOMAIN;
    }

    /** The URI of a group by its id ("<id>@<domain>" or a bare id). */
    static String formatGroupUriById(String groupId) {
        return groupId != null && groupId.contains("@") ? "sip:" + groupId : "sip:" + groupId + "@" + GROUP_DOMAIN;
    }
}
