/*
 * Declares what the SDK can do with one group call: read its id, name, members, type and current
 * talker, ask for and give up the talk floor, change silence, members and name, send raw requests,
 * play local audio, and quit.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.RawRequestType;

import java.util.HashSet;

/**
 * A group (walkie-talkie) call as the SDK drives it.
 */
public interface GroupCallInterface {
    String getGroupId();

    String getDisplayName();

    HashSet<GroupMemberInfo> getAllMembers();

    MicroCallTalkState getMicroTalkState();

    String getCurrentTalkerId();

    int getGroupType();

    void quit();

    void setSilent(boolean isSilent);

    boolean isSilent();

    /**
     * Returns an int whose meaning the implementation sets; the name change below does the same.
     */
    int addMembers(HashSet<String> memberIds);

    int setGroupName(String groupName);

    void preAcquireTalk();

    void applyTalk();

    void releaseTalk();

    void sendRawRequest(RawRequestType type, String content);

    void playLocalAudio(byte[] soundStream);

    boolean isAddedFromRestore();
}
