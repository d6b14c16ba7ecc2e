package com.tellanix.uim.utils.observer;

import e.h.b.b.d_2;

public class EventObserver {
    /**
     * volatile keeps other threads from seeing a half-built instance during the double-checked
     * lock below.
     */
    private static volatile EventObserver instance;

    private d_2 eventBus;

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
        eventBus = new d_2();
    }

    public void post(Object event) {
        eventBus.a(event);
    }

    public void register(Object subscriber) {
        eventBus.b(subscriber);
    }

    /**
     * An IllegalArgumentException from the bus is printed, not rethrown, so callers need not
     * handle it.
     */
    public void unRegister(Object subscriber) {
        try {
            eventBus.c(subscriber);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
