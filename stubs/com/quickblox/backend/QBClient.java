// Part of the QuickBlox stand-in (not an SDK class): one client context of the SDK. The app's SDK
// singletons (QBSettings, QBChatService, the REST session) belong to the current context; tests make a
// second context to play the other side of a conversation.
package com.quickblox.backend;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

public final class QBClient {
    private static final QBClient DEFAULT = new QBClient();
    private static final ThreadLocal<QBClient> CURRENT = new ThreadLocal<>();

    private final Map<Class<?>, Object> singletons = new HashMap<>();
    private volatile Integer sessionUserId;

    public static QBClient current() {
        QBClient client = CURRENT.get();
        return client != null ? client : DEFAULT;
    }

    /** This context's instance of an SDK singleton, made on first use. */
    public synchronized <T> T singleton(Class<T> type, Supplier<T> factory) {
        Object value = singletons.get(type);
        if (value == null) {
            value = factory.get();
            singletons.put(type, value);
        }
        return type.cast(value);
    }

    /** The user the REST session was created for, or null. */
    public Integer getSessionUserId() {
        return sessionUserId;
    }

    public void setSessionUserId(Integer sessionUserId) {
        this.sessionUserId = sessionUserId;
    }

    /** Runs body with this context as the current one on this thread. */
    public <T> T call(Callable<T> body) throws Exception {
        QBClient previous = CURRENT.get();
        CURRENT.set(this);
        try {
            return body.call();
        } finally {
            CURRENT.set(previous);
        }
    }

    public void run(Runnable body) {
        try {
            call(() -> {
                body.run();
                return null;
            });
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
