package com.daltedex.telecom.voip.engine.groupcall;

/**
 * Told when a group's wrapper is created, set up from its record or destroyed, and when the
 * records name a new group.
 */
public interface ICoreWrapperLifeCycleCallback {
    void onCoreWrapperCreated(GroupCoreWrapper groupCoreWrapper);

    void onCoreWrapperSetup(GroupCoreWrapper groupCoreWrapper);

    void onCoreWrapperDestroyed(GroupCoreWrapper groupCoreWrapper);

    void onNotifiedGroupAdded(String groupId);
}
