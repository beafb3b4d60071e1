package com.daltedex.telecom.voip.engine.groupcall;

import java.util.ArrayList;
import java.util.List;

/**
 * A group's record: id, media parameters, type, name and members.
 */
public class GroupBasicInfo {
    public String groupId;
    public int groupSsrc;
    public int groupType;
    public String groupName;
    public String groupCodec;
    public String groupFec;
    public List<GroupMemberInfo> groupMemberInfoList = new ArrayList<>();
}
