/*
 * Receives the invite-code service's outcomes: a new code, the group a code resolves to, or an
 * error.
 */
package com.daltedex.telecom.actionmanager.invitecode;

/**
 * Answers of the invite-code service.
 */
public interface ITempGroupCallback {
    void onInviteCodeResponse(String code);

    void onQueryCodeResponse(String groupId);

    void onError(String msg, String groupId);
}
