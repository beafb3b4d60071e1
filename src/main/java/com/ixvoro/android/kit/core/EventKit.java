/*
 * Broadcasts named events, with an optional parameter map, to registered listeners synchronously
 * on the thread that logs the event.
 */
package com.ixvoro.android.kit.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

@SuppressWarnings("unused")
public class EventKit extends BestKit {

    private final ArrayList<EventListener> eventListeners = new ArrayList<>();

    EventKit() {
    }

    public void logEvent(String name) {
        logEvent(name, null);
    }

    public void logEvent(String name, Map<String, Object> param) {
        synchronized (eventListeners) {
            Event event = new Event(name, param);
            // Iterates over a copy so that a listener may add or remove listeners during delivery.
            // The lock is held throughout, so other threads that register listeners wait until
            // every listener has run.
            for (EventListener eventListener : new ArrayList<>(eventListeners)) {
                eventListener.onEvent(event);
            }
        }
    }

    public void addEventListener(EventListener eventListener) {
        synchronized (eventListeners) {
            // A listener equal to one already registered is ignored, so each listener is called at
            // most once per event.
            if (!eventListeners.contains(eventListener)) {
                eventListeners.add(eventListener);
            }
        }
    }

    public void removeEventListener(EventListener eventListener) {
        synchronized (eventListeners) {
            eventListeners.remove(eventListener);
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public final String name;
        public final Map<String, Object> param;

        Event(String name, Map<String, Object> param) {
            this.name = name;
            // A null map becomes an empty map, so listeners can read param without a null check.
            this.param = param == null ? Collections.<String, Object>emptyMap() : param;
        }
    }
}
