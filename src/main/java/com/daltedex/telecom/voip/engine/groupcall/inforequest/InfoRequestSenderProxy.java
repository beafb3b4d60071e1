/*
 * Sends group info requests (silent mode, group name, adding members), each through the sender for
 * its type, and passes each result back to the sender that sent it. All three senders share the
 * delegate given to the constructor. A result whose requestId was never sent, or was already
 * answered, is logged and dropped.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import android.util.SparseArray;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.voip.engine.facility.OperationIdGenerator;

import java.util.HashMap;
import java.util.HashSet;

/*
 * 群信息请求发送器的代理类，集成所有不同群信息请求发送类的功能。
 *
 * 1. 构造时 mSenderMap 保存所有具体群信息请求发送类的实例；
 * 发送请求时用 mRequestIdToTypeMap 保存 requestId 到 InfoRequestType 的映射关系。
 *
 * 2. 调用 sendXxx () 时将 request 参数打包成实现 IInfoRequestParam 接口的类，再一起调用 doSendRequest ()
 *
 * 3. 调用 onInfoRequestResult () 时根据 requestId 从 mRequestIdToTypeMap 中获取 InfoRequestType，
 * 再通过 mSenderMap 获取对应的群信息请求发送类实例，由该实例调用 onInfoRequestResult ()
 *
 * 4. sendSetSilent () 的 requestId 使用 OperationIdGenerator 生成。
 *
 */
public class InfoRequestSenderProxy {
    private static final String TAG = "InfoRequestSenderProxy";

    /**
     * An entry lives from send until its result arrives. A second send with the same requestId
     * overwrites the first type, so that result goes to the later sender.
     */
    private final SparseArray<IInfoRequest.InfoRequestType> mRequestIdToTypeMap
            = new SparseArray<>();

    /**
     * Filled once in the constructor with one sender per type, so the lookups below never miss for
     * these three types.
     */
    private final HashMap<IInfoRequest.InfoRequestType, AbsInfoRequestSender> mSenderMap
            = new HashMap<>();

    public InfoRequestSenderProxy(IInfoRequestDelegate delegate) {
        mSenderMap.put(IInfoRequest.InfoRequestType.SET_SILENT, new SetSilentRequestSender(delegate));
        mSenderMap.put(IInfoRequest.InfoRequestType.SET_GROUP_NAME, new SetGroupNameRequestSender(delegate));
        mSenderMap.put(IInfoRequest.InfoRequestType.ADD_GROUP_MEMBER, new AddGroupMemberRequestSender(delegate));
    }

    public void sendSetSilent(boolean isSilent) {
        // Only this send makes its own id. The other sends use ids from the caller, and both kinds
        // share one map, so a clash replaces the earlier entry.
        int requestId = OperationIdGenerator.generateOperationId();
        doSendRequest(requestId, IInfoRequest.InfoRequestType.SET_SILENT,
                new IInfoRequest.SetSilentParam(isSilent));
    }

    public void sendSetGroupName(int requestId, String groupName) {
        doSendRequest(requestId, IInfoRequest.InfoRequestType.SET_GROUP_NAME,
                new IInfoRequest.SetGroupNameParam(groupName));
    }

    public void sendAddGroupMember(int requestId, HashSet<String> memberIds) {
        doSendRequest(requestId, IInfoRequest.InfoRequestType.ADD_GROUP_MEMBER,
                new IInfoRequest.AddGroupMemberParam(memberIds));
    }

    private void doSendRequest(int requestId, IInfoRequest.InfoRequestType type,
                               IInfoRequest.IInfoRequestParam param) {
        // Stored before dispatch, so a result that arrives while sendInfoRequest is still running
        // can already be matched.
        mRequestIdToTypeMap.put(requestId, type);
        mSenderMap.get(type).sendInfoRequest(requestId, param);
    }

    public void onInfoRequestResult(int requestId, int retCode) {
        IInfoRequest.InfoRequestType requestType = mRequestIdToTypeMap.get(requestId);
        if (requestType == null) {
            TLog.w(TAG, String.format("onInfoRequestResult: failed to find requestId=[%d], return!!!", requestId));
            return;
        }

        mSenderMap.get(requestType).onInfoRequestResult(requestId, retCode);
        // Removed after forwarding, so a repeated result for the same id takes the warning path
        // above.
        mRequestIdToTypeMap.remove(requestId);
    }
}
