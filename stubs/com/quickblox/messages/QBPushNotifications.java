// Stand-in for the QuickBlox Android SDK (com.quickblox.messages): push subscriptions and events, kept by the
// in-process backend (the app itself receives pushes through FCM).
package com.quickblox.messages;

import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.core.server.Performer;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

public class QBPushNotifications {
    public static Performer<ArrayList<QBSubscription>> getSubscriptions() {
        return QuickbloxBackend.get().request((client, params) -> QuickbloxBackend.get().subscriptions(client));
    }

    public static Performer<Void> deleteSubscription(int subscriptionId) {
        return QuickbloxBackend.get().request((client, params) -> {
            QuickbloxBackend.get().deleteSubscription(client, subscriptionId);
            return null;
        });
    }

    public static Performer<ArrayList<QBSubscription>> createSubscription(QBSubscription subscription) {
        return QuickbloxBackend.get().request((client, params) -> QuickbloxBackend.get().subscribePush(client, subscription));
    }

    public static Performer<QBEvent> createEvent(QBEvent event) {
        return QuickbloxBackend.get().request((client, params) -> QuickbloxBackend.get().createEvent(client, event));
    }
}
