/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a media
 * port of the conference bridge. There is no audio here: a port only records what it transmits to.
 */
package org.pjsip.pjsua2;

import java.util.LinkedHashSet;
import java.util.Set;

public class Media {
    private static int nextSlot = 0;
    final int slot;
    final Set<Media> sinks = new LinkedHashSet<>();

    public Media() {
        synchronized (Media.class) {
            slot = nextSlot++;
        }
    }

    public int getPortId() {
        return slot;
    }

    public void delete() {
        sinks.clear();
    }
}
