/*
 * Stand-in for Firebase messaging's RemoteMessage (see stubs/com/google/firebase/iid/FirebaseInstanceId for why
 * Firebase messaging is stood in): a message as the cloud messaging hub hands it to the app, read from the
 * intent's extras the way FCM lays them out: "gcm.notification.*" keys make the notification, the rest is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    static final String NOTIFICATION_PREFIX = "gcm.notification.";
    static final String BODY_LOC_KEY = NOTIFICATION_PREFIX + "body_loc_key";
    static final String BODY_LOC_ARGS = NOTIFICATION_PREFIX + "body_loc_args";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!key.startsWith("gcm.") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        return extras.containsKey(BODY_LOC_KEY) ? new Notification(extras) : null;
    }

    public static class Notification {
        private final String bodyLocalizationKey;
        private final String[] bodyLocalizationArgs;

        Notification(Bundle extras) {
            bodyLocalizationKey = extras.getString(BODY_LOC_KEY);
            bodyLocalizationArgs = extras.getStringArray(BODY_LOC_ARGS);
        }

        public String getBodyLocalizationKey() {
            return bodyLocalizationKey;
        }

        public String[] getBodyLocalizationArgs() {
            return bodyLocalizationArgs;
        }
    }
}
