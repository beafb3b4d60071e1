/*
 * Builds JSON bodies for group operations and sends them over an existing CallWrapper. Invites and
 * silent changes are sent as call operations with one audio and zero video streams. Member
 * additions and renames are sent as INFO requests. Every body carries version "1.0" and an operate
 * value. Every message gets an Accept header and a content type both set to the group JSON schema.
 * JSON or send failures are only logged, and nothing is returned to the caller.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import android.util.Base64;

import com.daltedex.telecom.tools.debug.TLog;
import android.text.TextUtils;
import com.daltedex.telecom.voip.engine.CallWrapper;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.SipHeader;

class GroupMessageSender {

    private static final String TAG = "GroupMessageSender";

    private static final String REQUEST_METHOD_TYPE_INFO = "INFO";
    private static final String SIP_HEADER_ACCEPT = "Accept";
    private static final String SIP_SCHEMA = "application/json;schema=group";

    private static final String MSG_KEY_VERSION = "version";
    private static final String MSG_KEY_OPERATE = "operate";
    private static final String MSG_KEY_MEMBER_IDS = "member_ids";
    private static final String MSG_KEY_GROUP_NAME = "name";
    private static final String MSG_KEY_ICON = "icon";
    private static final String MSG_KEY_SILENT = "silent";
    private static final String MSG_KEY_REVISION = "client_revision";
    private static final String MSG_KEY_GROUP_TYPE = "group_type";

    private final static String MSG_VALUE_VERSION = "1.0";
    private final static String OPERATE_INVITE = "add-member";
    private final static String OPERATE_SET_PROFILE = "set-profile";
    private final static String OPERATE_SET_NAME = "set";
    private final static String OPERATE_DECLINE = "decline";

    /**
     * A null or empty name is sent as "", and client_revision is always 1. If building the JSON
     * fails, the method returns before any call is attempted.
     */
    void sendMessageInvite(CallWrapper callWrapper, String targetUri, String groupName, HashSet<String> memberIds, int groupType) {
        final CallOpParam prm = new CallOpParam();
        prm.getOpt().setAudioCount(1);
        prm.getOpt().setVideoCount(0);

        JSONObject jo = new JSONObject();
        try {
            jo.put(MSG_KEY_VERSION, MSG_VALUE_VERSION);
            jo.put(MSG_KEY_OPERATE, OPERATE_INVITE);
            jo.put(MSG_KEY_GROUP_NAME, (TextUtils.isEmpty(groupName)) ? "" : groupName);
            jo.put(MSG_KEY_REVISION, 1);
            // GROUP_TYPE_INVALID leaves the group_type key out entirely.
            if (groupType != GroupCoreWrapper.GROUP_TYPE_INVALID) {
                jo.put(MSG_KEY_GROUP_TYPE, groupType);
            }
            JSONArray ja = generateMemberJsonArray(memberIds);
            jo.put(MSG_KEY_MEMBER_IDS, ja);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
            return;
        }
        // The body and headers must be attached before makeMicroCall, since the call is given the
        // finished param.
        setCallOpParamTxOption(prm, jo.toString());
        try {
            callWrapper.makeMicroCall(targetUri, prm);
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }


    /**
     * Uses the same add-member operate as an invite, but sends no name or group type. It goes as
     * an INFO request rather than a new call.
     */
    void sendMessageAddMember(CallWrapper callWrapper, int requestId, HashSet<String> memberIds) {
        final CallSendRequestParam prm = new CallSendRequestParam();
        prm.setMethod(REQUEST_METHOD_TYPE_INFO);
        JSONObject jo = new JSONObject();
        try {
            jo.put(MSG_KEY_VERSION, MSG_VALUE_VERSION);
            jo.put(MSG_KEY_OPERATE, OPERATE_INVITE);
            JSONArray ja = generateMemberJsonArray(memberIds);
            jo.put(MSG_KEY_MEMBER_IDS, ja);
            jo.put(MSG_KEY_REVISION, 1);
        } catch (Exception e) {
            TLog.printStackTrace(e);
            return;
        }
        setRequestParamTxOption(prm, jo.toString());
        try {
            callWrapper.sendRequestUseAccRoute(prm);
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }

    /**
     * Sends set-profile with an empty name and icon plus the silent flag. isSilent is also passed
     * directly to setGroupUserProfile.
     */
    void sendMessageSetSilent(CallWrapper callWrapper, int requestId, boolean isSilent) {
        final CallOpParam prm = new CallOpParam();
        prm.getOpt().setAudioCount(1);
        prm.getOpt().setVideoCount(0);

        JSONObject jo = new JSONObject();
        try {
            jo.put(MSG_KEY_VERSION, MSG_VALUE_VERSION);
            jo.put(MSG_KEY_OPERATE, OPERATE_SET_PROFILE);
            jo.put(MSG_KEY_GROUP_NAME, "");
            jo.put(MSG_KEY_ICON, "");
            jo.put(MSG_KEY_SILENT, isSilent);
        } catch (Exception e) {
            TLog.printStackTrace(e);
            return;
        }
        setCallOpParamTxOption(prm, jo.toString());
        try {
            callWrapper.setGroupUserProfile(isSilent, prm);
        } catch (Exception e) {
            // Unlike the other senders, only the exception message is logged here, not the stack
            // trace.
            TLog.e(TAG, "exception" + e.getMessage());
        }
    }


    void sendMessageSetGroupName(CallWrapper callWrapper, int requestId, String groupName) {
        final CallSendRequestParam prm = new CallSendRequestParam();
        prm.setMethod(REQUEST_METHOD_TYPE_INFO);
        JSONObject jo = new JSONObject();
        try {
            jo.put(MSG_KEY_VERSION, MSG_VALUE_VERSION);
            jo.put(MSG_KEY_OPERATE, OPERATE_SET_NAME);
            jo.put(MSG_KEY_GROUP_NAME, groupName);
        } catch (Exception e) {
            TLog.printStackTrace(e);
            return;
        }

        // The JSON is UTF-8 encoded and Base64'd with NO_WRAP, so the body is a single line. For
        // example, a non-ASCII name travels as its UTF-8 bytes.
        String content = jo.toString();
        boolean isB64Encoded = false;
        try {
            content = Base64.encodeToString(content.getBytes("UTF-8"), Base64.NO_WRAP);
            isB64Encoded = true;
        } catch (UnsupportedEncodingException e) {
            TLog.w(TAG, "This ridiculous system doesn't support UTF-8!");
        }

        setRequestParamTxOption(prm, content);
        try {
            if (isB64Encoded) {
                callWrapper.sendRequestWithB64Body(prm);
            } else {
                callWrapper.sendRequestUseAccRoute(prm);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }

    /*
     NOTE：参数message补齐group信息
     */
    private static void setCallOpParamTxOption(CallOpParam param, String messageBody) {
        // Adds to the param's existing header list. Each sender builds a fresh param, so a message
        // carries one Accept header.
        SipHeader header = generateSipHeader();
        param.getTxOption().getHeaders().add(header);
        param.getTxOption().setContentType(SIP_SCHEMA);
        param.getTxOption().setMsgBody(messageBody);
    }

    /*
     NOTE：参数message补齐group信息
     */
    private static void setRequestParamTxOption(CallSendRequestParam param, String messageBody) {
        SipHeader header = generateSipHeader();
        param.getTxOption().getHeaders().add(header);
        param.getTxOption().setContentType(SIP_SCHEMA);
        param.getTxOption().setMsgBody(messageBody);
    }

    private static SipHeader generateSipHeader() {
        SipHeader sipHeader = new SipHeader();
        sipHeader.setHName(SIP_HEADER_ACCEPT);
        sipHeader.setHValue(SIP_SCHEMA);
        return sipHeader;
    }

    /**
     * Each id becomes "id@" followed by a fixed domain; for example, u1 becomes u1@ plus that
     * domain. A null set yields an empty array. Array order follows HashSet iteration order.
     */
    private static JSONArray generateMemberJsonArray(HashSet<String> memberIdSet) {
        JSONArray ja = new JSONArray();
        if (memberIdSet != null) {
            for (String memberId : memberIdSet) {
                ja.put(String.format("%s@%s", memberId, "voip.example"));
            }
        }
        return ja;
    }

}
