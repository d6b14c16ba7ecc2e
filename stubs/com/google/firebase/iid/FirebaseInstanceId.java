/*
 * Stand-in for Firebase instance id (com.google.firebase:firebase-iid). The real library is served, but it gets
 * its tokens from Google's servers (through Play services and Firebase installations), which can't be reached
 * here and must not be contacted. This one hands out one token per installation, kept in the app's preferences,
 * and registers it with the stand-in cloud messaging hub (stand_in.fcm.CloudMessaging), which delivers the
 * company server stand-in's pushes for it.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import stand_in.fcm.CloudMessaging;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** Like the real one, it serves the application the process runs (the real one learns it from a provider). */
    public static synchronized FirebaseInstanceId getInstance() {
        Context application = currentApplication();
        if (instance == null || instance.context != application) {
            instance = new FirebaseInstanceId(application);
        }
        return instance;
    }

    public String getToken() {
        SharedPreferences preferences = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
            preferences.edit().putString("token", token).apply();
        }
        CloudMessaging.register(token, context);
        return token;
    }

    private static Context currentApplication() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app.getApplicationContext();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application to serve", e);
        }
    }
}
