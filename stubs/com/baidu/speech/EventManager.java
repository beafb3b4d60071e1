/*
 * Stand-in for the Baidu speech SDK (com.baidu.speech, not served by any registry): the event
 * manager an app sends commands to ("asr.start", "asr.stop", ...) and hears events from.
 */
package com.baidu.speech;

public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
