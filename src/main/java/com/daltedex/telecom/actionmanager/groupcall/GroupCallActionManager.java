/*
 * Singleton front for group-call operations: making and joining a group go through an injected
 * delegate, while adding members and renaming go through a given group interface, and each call
 * returns an operation id. When a listener is passed, it is stored under that id and told the
 * operation has started. onOperationEnd later looks the listener up, notifies it once and drops
 * it. Each end also dismisses the registered blocking activity, which must be set again for the
 * next operation. Group statuses live in a separate maintainer that this class only forwards to.
 */
package com.daltedex.telecom.actionmanager.groupcall;

import android.util.SparseArray;

import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.actionmanager.miscellany.blockingoperation.BlockingOperationType;
import com.daltedex.telecom.actionmanager.miscellany.blockingoperation.IBlockingOperationActivity;
import com.daltedex.telecom.actionmanager.miscellany.blockingoperation.IBlockingOperationListener;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import android.text.TextUtils;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;
import com.daltedex.telecom.voip.engine.groupcall.GroupMemberInfo;
import com.daltedex.telecom.voip.engine.groupcall.IGroupOperationDelegate;

import java.util.HashSet;

public class GroupCallActionManager {
    private static final String TAG = "GroupCallActionManager";
    private static GroupCallActionManager sInstance;

    private IBlockingOperationActivity mBlockingActivity;
    private IGroupOperationDelegate    mGroupOperationDelegate;
    private SillyGroupStatusMaintainer mGroupStatusMaintainer = new SillyGroupStatusMaintainer();
    /**
     * Listeners for operations still in flight, keyed by operation id; an entry lives from
     * onOperationStart until the matching onOperationEnd.
     */
    private SparseArray<IBlockingOperationListener> mOperationListeners = new SparseArray<>();

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot build two.
     */
    public synchronized static GroupCallActionManager getInst() {
        if (sInstance == null) {
            sInstance = new GroupCallActionManager();
        }
        return sInstance;
    }

    private GroupCallActionManager() {}

    public void setGroupOperationDelegate(IGroupOperationDelegate delegate) {
        mGroupOperationDelegate = delegate;
    }

    public void setBlockingActivity(IBlockingOperationActivity blockingActivity) {
        TLog.d(TAG, "setBlockingActivity");
        mBlockingActivity = blockingActivity;
    }

    /**
     * Returns -1 without touching the listener when no delegate has been set; otherwise the
     * delegate's operation id is returned and paired with the listener.
     */
    public int makeGroup(HashSet<String> members, int groupType, IBlockingOperationListener listener) {
        if (mGroupOperationDelegate == null) {
            TLog.w(TAG, "makeGroup: operationDelegate is null, return!!!");
            return -1;
        }
        int operationId = mGroupOperationDelegate.makeGroup(members, groupType);
        onOperationStart(listener, operationId, BlockingOperationType.MAKE_GROUP);
        return operationId;
    }

    public int joinGroup(String groupId, IBlockingOperationListener listener) {
        if (mGroupOperationDelegate == null) {
            TLog.w(TAG, String.format("joinGroup: groupId=[%s], operationDelegate is null, return!!!", groupId));
            return -1;
        }
        int operationId = mGroupOperationDelegate.joinGroup(groupId);
        onOperationStart(listener, operationId, BlockingOperationType.JOIN_GROUP);
        return operationId;
    }

    /**
     * True only when the current account's own member entry is found and reports hasJoinedGroup;
     * the loop stops at the first member whose userId equals the stored account id, and a missing
     * group interface or no matching member gives false.
     */
    public boolean checkAlreadyInGroupOrNot(String groupId) {
        GroupCallInterface interf = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        if (interf != null) {
            HashSet<GroupMemberInfo> members = interf.getAllMembers();
            for (GroupMemberInfo user:members) {
                if (TextUtils.equals(PrefEssentialUtil.getKeyString("account_user_id", ""), user.userId)) {
                    if (user.hasJoinedGroup) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public int addGroupMembers(GroupCallInterface interf, HashSet<String> members, IBlockingOperationListener listener) {
        int operationId = interf.addMembers(members);
        onOperationStart(listener, operationId, BlockingOperationType.ADD_GROUP_MEMBER);
        return operationId;
    }

    public int setGroupName(GroupCallInterface interf, String groupName, IBlockingOperationListener listener) {
        int operationId = interf.setGroupName(groupName);
        onOperationStart(listener, operationId, BlockingOperationType.SET_GROUP_NAME);
        return operationId;
    }

    /**
     * A null listener means the operation is still started and its id returned, but nothing is
     * stored, so its end is reported to no listener.
     */
    private void onOperationStart(IBlockingOperationListener listener, int operationId, BlockingOperationType type) {
        if (listener != null) {
            // Stored before the start callback so the id is already mapped when the end arrives; a
            // repeated operation id replaces the earlier listener.
            mOperationListeners.put(operationId, listener);
            listener.onBlockingOperationStart(operationId, type);
        }
    }

    public void onOperationEnd(String groupId, BlockingOperationType operationType, int operationId, int retCode) {
        TLog.d(TAG, String.format("onOperationEnd: operationId=[%d], retCode=[%d]", operationId, retCode));
        // Runs on every operation end, even one with no stored listener, so the blocking activity
        // is dismissed by whichever operation finishes first.
        stopBlockingOperationActivity();
        IBlockingOperationListener listener = mOperationListeners.get(operationId);
        if (listener != null) {
            listener.onBlockingOperationEnd(groupId, operationId, retCode);
            // Removed after notifying, so a second end for the same id reaches no listener.
            mOperationListeners.remove(operationId);
        }
    }

    private void stopBlockingOperationActivity() {
        TLog.d(TAG, String.format("stopBlockingOperationActivity: mBlockingActivity=[%s]", mBlockingActivity));
        if (mBlockingActivity != null) {
            mBlockingActivity.onBlockingOperationCompleted();
            // Cleared so a later operation end does not notify the same activity twice.
            mBlockingActivity = null;
        }
    }

    public void setGroupStatus(String groupId, GroupStatus groupStatus) {
        mGroupStatusMaintainer.setGroupStatus(groupId, groupStatus);
    }

    public GroupStatus getGroupStatus(String groupId) {
        return mGroupStatusMaintainer.getGroupStatus(groupId);
    }
}
