/*
 * Stand-in for the Baidu speech SDK (com.baidu.speech, not served by any registry): the callback
 * interface the SDK's EventManager reports its events through.
 */
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
