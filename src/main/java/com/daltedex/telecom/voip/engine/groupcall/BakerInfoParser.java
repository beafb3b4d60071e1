/*
 * Turns a JSON group description into a GroupBasicInfo. Group-level fields are read first. Each
 * entry of the members array then becomes a GroupMemberInfo that is appended to the group's member
 * list. Absent keys fall back to the JSON library's opt defaults rather than failing.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BakerInfoParser {

    private static final String TAG = "BakerInfoParser";

    private static final String KEY_GROUP_ID = "gid";
    private static final String KEY_GROUP_SSRC = "ssrc";
    private static final String KEY_GROUP_TYPE = "type";
    private static final String KEY_GROUP_NAME = "name";
    private static final String KEY_GROUP_CODEC = "codec";
    private static final String KEY_GROUP_FEC = "fec";
    private static final String KEY_MEMBERS = "members";
    private static final String KEY_HAS_JOINED = "join";
    private static final String KEY_USER_ID = "uid";
    private static final String KEY_IS_ONLINE = "state";
    private static final String VALUE_STATE_ONLINE = "online";

    /**
     * Appended to any group id that does not already contain it, so every id read here ends up in
     * one qualified form.
     */
    private static final String GROUP_ID_SUFFIX = "@dialer.group.vendor.example";

    /**
     * Returns null for null or empty input and for text that is not a JSON object. Otherwise it
     * returns whatever was built, even if a later member entry fails.
     */
    static GroupBasicInfo parseFromJsonStr(String cmdStr) {
        if (TextUtils.isEmpty(cmdStr)) {
            return null;
        }
        GroupBasicInfo groupInfo = null;
        try {
            // Throws before groupInfo exists, so malformed text reaches the catch with groupInfo
            // still null.
            JSONObject rootJson = new JSONObject(cmdStr);
            // group info
            groupInfo = new GroupBasicInfo();
            String groupId = rootJson.optString(KEY_GROUP_ID);
            if (!TextUtils.isEmpty(groupId)) {
                // For example gid "g1" becomes "g1" followed by the suffix, while an id already
                // holding the suffix anywhere is kept as is.
                if (!groupId.contains(GROUP_ID_SUFFIX)) {
                    groupId = String.format("%s%s", groupId, GROUP_ID_SUFFIX);
                }
                groupInfo.groupId = groupId;
            }
            // optInt yields 0 when the key is absent or not numeric.
            groupInfo.groupSsrc = rootJson.optInt(KEY_GROUP_SSRC);
            groupInfo.groupType = rootJson.optInt(KEY_GROUP_TYPE);
            groupInfo.groupName = rootJson.optString(KEY_GROUP_NAME);
            groupInfo.groupCodec = rootJson.optString(KEY_GROUP_CODEC);
            groupInfo.groupFec = rootJson.optString(KEY_GROUP_FEC);
            // group members
            JSONArray membersJsonArray = rootJson.optJSONArray(KEY_MEMBERS);
            if (membersJsonArray != null) {
                for (int i = 0; i < membersJsonArray.length(); i++) {
                    GroupMemberInfo memberInfo = new GroupMemberInfo();
                    // Throws if the entry is not an object, which ends the loop in the catch with
                    // only the earlier members in the list.
                    JSONObject memberJson = membersJsonArray.getJSONObject(i);
                    if (!memberJson.optBoolean(KEY_HAS_JOINED)) {
                        // member has not joined group
                    }
                    memberInfo.hasJoinedGroup = memberJson.optBoolean(KEY_HAS_JOINED);
                    // online status
                    memberInfo.isOnline = TextUtils.equals(memberJson.optString(KEY_IS_ONLINE),
                            VALUE_STATE_ONLINE);
                    memberInfo.userId = memberJson.optString(KEY_USER_ID);

                    groupInfo.groupMemberInfoList.add(memberInfo);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groupInfo;
    }
}
