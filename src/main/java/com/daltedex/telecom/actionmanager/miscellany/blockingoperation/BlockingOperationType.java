/*
 * Declares five operation kinds, four of which act on groups.
 */
package com.daltedex.telecom.actionmanager.miscellany.blockingoperation;

public enum BlockingOperationType {
    FETCH_COMPLETE_BAKER_DATA,

    MAKE_GROUP,

    JOIN_GROUP,

    SET_GROUP_NAME,

    ADD_GROUP_MEMBER
}
