/*
 * Stand-in for the cloud messaging server (FCM) that the company server hands its pushes to: it keeps which app
 * registered which token (stubs/com/google/firebase/iid/FirebaseInstanceId) and delivers a push for a token to
 * that app's messaging service (the service whose filter has com.google.firebase.MESSAGING_EVENT), laid out as
 * FCM lays it out: the payload's fields as data, its text_object's loc-key and loc-args as the notification.
 */
package stand_in.fcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudMessaging {
    private static final Map<String, Context> devices = new ConcurrentHashMap<>();

    private CloudMessaging() {
    }

    public static void register(String token, Context context) {
        devices.put(token, context.getApplicationContext());
    }

    /**
     * Delivers a push to the app that registered the token. The token may be given as the company server keeps
     * it (its appToken JSON, whose "normal" entry is the token). False when no app has that token.
     */
    public static boolean send(String appToken, JSONObject payload) {
        Context context = appToken == null ? null : devices.get(token(appToken));
        if (context == null) {
            return false;
        }
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return false;
        }
        intent.setComponent(new ComponentName(context, services.get(0).serviceInfo.name));
        try {
            for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("text_object")) {
                    intent.putExtra(key, payload.get(key).toString());
                }
            }
            JSONObject text = payload.optJSONObject("text_object");
            if (text != null && text.has("loc-key")) {
                intent.putExtra("gcm.notification.body_loc_key", text.getString("loc-key"));
                JSONArray args = text.optJSONArray("loc-args");
                String[] values = new String[args == null ? 0 : args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.getString(i);
                }
                intent.putExtra("gcm.notification.body_loc_args", values);
            }
        } catch (JSONException e) {
            return false;
        }
        context.startService(intent);
        return true;
    }

    private static String token(String appToken) {
        try {
            return new JSONObject(appToken).optString("normal", appToken);
        } catch (JSONException e) {
            return appToken;
        }
    }
}
