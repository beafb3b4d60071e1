package com.daltedex.baker;

/**
 * What Baker needs from its host: the user, the message version already processed and the
 * message server.
 */
public interface IBakerAssist {
    String getUserId();

    long getMessageVersion();

    String getMessageServerAddr();
}
