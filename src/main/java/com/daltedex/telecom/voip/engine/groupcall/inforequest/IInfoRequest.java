/*
 * Lists the request kinds, with one parameter class for each. Each field in these classes is
 * final, and the senders cast the shared marker type back to the class for their kind.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import java.util.HashSet;

/**
 * The group information requests (sent as SIP INFO inside the group call) and their parameters.
 */
public interface IInfoRequest {
    enum InfoRequestType {
        SET_SILENT, SET_GROUP_NAME, ADD_GROUP_MEMBER
    }

    interface IInfoRequestParam {
    }

    class SetSilentParam implements IInfoRequestParam {
        public final boolean isSilent;

        public SetSilentParam(boolean isSilent) {
            this.isSilent = isSilent;
        }
    }

    class SetGroupNameParam implements IInfoRequestParam {
        public final String groupName;

        public SetGroupNameParam(String groupName) {
            this.groupName = groupName;
        }
    }

    class AddGroupMemberParam implements IInfoRequestParam {
        /**
         * Only the reference to the set is kept, so later changes by the caller also show up in
         * the result.
         */
        public final HashSet<String> memberIds;

        public AddGroupMemberParam(HashSet<String> memberIds) {
            this.memberIds = memberIds;
        }
    }
}
