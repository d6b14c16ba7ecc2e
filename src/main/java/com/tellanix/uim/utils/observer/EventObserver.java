/*
 * A lazily created singleton that wraps a single Guava EventBus for the whole process. Objects
 * passed to register receive the events given to post, and unRegister detaches them again.
 */
package com.tellanix.uim.utils.observer;

import com.google.common.eventbus.EventBus;

public class EventObserver {
    /**
     * Marked volatile so the double-checked locking in shared never hands out a partly built
     * instance.
     */
    private static volatile EventObserver instance;

    private EventBus eventBus;

    public static EventObserver shared() {
        if (instance == null) {
            synchronized (EventObserver.class) {
                if (instance == null) {
                    instance = new EventObserver();
                }
            }
        }
        return instance;
    }

    private EventObserver() {
        eventBus = new EventBus();
    }

    public void post(Object event) {
        eventBus.post(event);
    }

    public void register(Object subscriber) {
        eventBus.register(subscriber);
    }

    public void unRegister(Object subscriber) {
        try {
            // Guava throws IllegalArgumentException when the subscriber was never registered. That
            // exception is printed here, not rethrown.
            eventBus.unregister(subscriber);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
