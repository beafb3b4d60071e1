package com.daltedex.andesbaker;

/**
 * Maps group ids to record paths.
 */
class ConvertUtils {
    static String convertGroupIdToPath(String groupId) {
        String id = groupId == null ? "" : groupId;
        int at = id.indexOf('@');
        return "/groups/" + (at >= 0 ? id.substring(0, at) : id);
    }
}
