package com.tellanix.uim.api;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.tellanix.uim.App;
import com.tellanix.uim.FeatureFlags;
import com.tellanix.uim.manager.api.models.Action;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.utils.MediaFileUtils;
import com.google.common.base.Joiner;
import com.quickblox.chat.model.QBChatMessage;

import e.h.a.b.h.h_2;
import e.h.a.b.h.i_2;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import m.a0;
import m.d0;
import m.e0;
import m.f0;
import m.f_2;
import m.g_2;
import m.t;
import m.y;
import m.z;

import org.jivesoftware.smack.util.MD5;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileApiClient {
    private a0 httpClient;
    private String deviceId;
    public String login;
    public String serverHost;

    private String resolveUrl(String url) {
        if (TextUtils.isEmpty(serverHost)) return url;
        return url.replace("https://messenger.example", "https://" + serverHost);
    }

    public MobileApiClient() {
        deviceId = App.uuid;
        initClient();
    }

    private void initClient() {
        a0.a builder = new a0.a();
        builder.a(10L, TimeUnit.SECONDS);
        httpClient = builder.a();
    }

    public h_2<JSONObject> saveUserWithEmail(String login, String email, String fullName, String password) {
        Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "email", email,
                "full_name", fullName,
                "login", login,
                "password", password,
                "replace", "0"
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/saveUser"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> initSession() {
        Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "locale", MediaFileUtils.getLocaleTag(),
                "deviceModel", Build.MODEL,
                "topic", App.shared().getPackageName()
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/init2"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> login(String login, String password) {
        Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "login", login,
                "password", password
        ));

        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/login"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> mapContactLogin(String contacts) {
        Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "q", contacts,
                "fields", "login"
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/mapContact"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> mapContactRemoteId(String remoteIds) {
        Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "q", remoteIds,
                "fields", "remoteID"
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/mapContact"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> queryDeviceIdByLogin() {
        Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "ttime", String.valueOf(new Date().getTime() / 1000)
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/queryDeviceIDByLogin"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();

    }

    public h_2<JSONObject> getWebview() {
        final Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "ttime", String.valueOf(new Date().getTime() / 1000)
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/getWebview"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> unbundle() {
        final Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "ttime", String.valueOf(new Date().getTime() / 1000)
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/unbundle"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> updateUser(String login, String oldPassword, String newPassword) {
        final Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "full_name", newPassword,
                "login", login,
                "password", oldPassword,
                "replace", "1"
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/saveUser"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> getAction(String userId) {
        final Map<String, String> params = signParams(com.google.common.collect.a0.a("userid", userId));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/getAction"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> qrcodeLogin(String token) {
        final Map<String, String> params = signParams(com.google.common.collect.a0.a("token", token));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/qrcode_login"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> retrieveDialogs() {
        final Map<String, String> params = signParams(null);
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b("https://messenger.example/rest/mobile/retrieveDialogs");
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> getAppVersion() {
        i_2<JSONObject> promise = new i_2<>();

        t.a builder = new t.a();

        builder.a("os", "android");
        builder.a("key", "com.tellanix.uim");

        t requestBody = builder.a();
        d0.a reqBuilder = new d0.a();
        reqBuilder.b("https://updates.example/rest/version/get");
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> webPreview(String url) {
        final Map<String, String> params = signParams(com.google.common.collect.a0.a("url", url));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/webpreview"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> findContact(String query) {
        final Map<String, String> params = signParams(com.google.common.collect.a0.a("q", query));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/findContact"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> getData(String userId, String type) {
        final Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "type", type,
                "userid", userId
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/getData"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> egmDestroy() {
        final Map<String, String> params = signParams(null);
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/egmDestroy"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> getMobileInfo() {
        final Map<String, String> params = signParams(null);
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/getMobileInfo"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> saveAppToken(String login, String token) {
        i_2<JSONObject> promise = new i_2<>();

        JSONObject appToken = new JSONObject();
        try {
            appToken.put("platform", "android");
            appToken.put("voip", token);
            appToken.put("normal", token);
        } catch (JSONException e) {
            e.printStackTrace();
            promise.a(e);
            return promise.a();
        }

        final Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "appToken", appToken.toString(),
                "login", login
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/saveUser"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        enqueueRequest(request, promise);

        return promise.a();

    }

    public h_2<JSONObject> notifyUsers(String text, Collection<Integer> users, String pushType, String type,
                                       JSONObject customTable) {
        return sendNotification(text, users, pushType, null, type, customTable);
    }

    public h_2<JSONObject> sendNotification(String text, Collection<Integer> users, String pushType,
                                            JSONObject text_object, String type, JSONObject customTable) {
        i_2<JSONObject> promise = new i_2<>();

        JSONArray notificationArray = new JSONArray();

        try {
            JSONObject notificationItem = new JSONObject();
            notificationItem.put("msgType", type);
            notificationItem.put("dev", 0);
            notificationItem.put("sender", text);

            if (TextUtils.equals(type, "voip")) {
                notificationItem.put("topic", "com.tellanix.uim.voip");
            } else {
                notificationItem.put("topic", "com.tellanix.uim");
            }

            if (!TextUtils.isEmpty(pushType)) {
                notificationItem.put("sound", "default");
                notificationItem.put("text", pushType);
            }
            if (text_object != null)
                notificationItem.put("text_object", text_object);

            for (Integer user : users) {
                JSONObject userItem = notificationItem;
                if (customTable != null) {
                    customTable.put("key_receiver_id", user);
                    // every receiver gets its own copy so the receiver id is not shared
                    userItem = new JSONObject(notificationItem.toString());
                    userItem.put("custom", customTable.toString());
                }

                JSONObject itemWrapper = new JSONObject();
                itemWrapper.put("id", user.toString());
                itemWrapper.put("notify", userItem);

                notificationArray.put(itemWrapper);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            promise.a(e);
            return promise.a();
        }

        final Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "json", notificationArray.toString()
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/notify"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> addAction(Action action) {
        final Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "action", action.actionContent(),
                "userid", action.getUserID()
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/addAction"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> deleteActions(String userId, Collection<String> actionIds) {
        final Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "actionID", String.format("[%s]", TextUtils.join(",", actionIds)),
                "userid", userId
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/deleteAction"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> setData(String userId, String type, JSONObject data) {
        final Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "data", data.toString(),
                "type", type,
                "userid", userId
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/setData"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> reportWrongPassword(int count) {
        String timestamp = String.valueOf(new Date().getTime() / 1000);
        Map<String, String> params = signParams(com.google.common.collect.a0.a(
                "count", String.valueOf(count),
                "ttime", timestamp
        ));
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/wrongPassword"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> setNotifySound(boolean enable) {
        Map<String, String> params = signParams(com.google.common.collect.a0.a("login", deviceId));
        params.put("_notify_sound", enable ? "1" : "0");
        t requestBody = buildFormBody(params);
        d0.a reqBuilder = new d0.a();
        reqBuilder.b(resolveUrl("https://messenger.example/rest/mobile/saveUser"));
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    public h_2<JSONObject> createMessage(QBChatMessage qbChatMessage, String ttime, String chatDialogId, String uuid, String message, File file, String type) {

        String newMessage = "";

        if (!TextUtils.isEmpty(message)) {
            try {
                newMessage = Base64.encodeToString(message.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                newMessage = message;
            }
        }

        com.google.common.collect.a0.a builder = com.google.common.collect.a0.e();
        builder.a("ttime", ttime);
        builder.a("chat_dialog_id", chatDialogId);
        builder.a("uuid", uuid);
        builder.a("message", newMessage);
        builder.a("extension_type", type);

        if (qbChatMessage.getProperties() != null) {
            if (qbChatMessage.getProperties().containsKey("media_data"))
                builder.a("extension_media_data", qbChatMessage.getProperties().get("media_data"));

            String custom = messageExtrasJson(qbChatMessage);
            if (!TextUtils.isEmpty(custom))
                builder.a("custom", custom);
        }
        final Map<String, String> params = signParams(builder.a());

        d0 request;

        if (MessageType.Text.toString().equals(type)) {
            t requestBody = buildFormBody(params);
            d0.a reqBuilder = new d0.a();
            reqBuilder.b("https://messenger.example/rest/mobile/createMessage");
            reqBuilder.a(requestBody);
            request = reqBuilder.a();
        } else {
            z requestBody = buildMultipartBody(params, file, type);
            d0.a reqBuilder = new d0.a();
            reqBuilder.b("https://messenger.example/rest/mobile/createMessage");
            reqBuilder.a(requestBody);
            request = reqBuilder.a();
        }

        System.out.println("requestUploadFile: " + request.toString());
        // only the keys are logged, the values hold the screen locker pin
        System.out.println("requestUploadFile: " + params.keySet().toString());

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);

        return promise.a();
    }

    private String messageExtrasJson(QBChatMessage qbChatMessage) {
        JSONObject customTable = new JSONObject();

        try {
            if (qbChatMessage.getProperties().containsKey("type"))
                customTable.put("type", qbChatMessage.getProperties().get("type"));
            if (qbChatMessage.getProperties().containsKey("resource_path"))
                customTable.put("resource_path", qbChatMessage.getProperties().get("resource_path"));
            if (qbChatMessage.getProperties().containsKey("time_limit"))
                customTable.put("time_limit", qbChatMessage.getProperties().get("time_limit"));
            if (qbChatMessage.getProperties().containsKey("title"))
                customTable.put("title", qbChatMessage.getProperties().get("title"));
            if (qbChatMessage.getProperties().containsKey("thumbnail_path"))
                customTable.put("thumbnail_path", qbChatMessage.getProperties().get("thumbnail_path"));
            if (qbChatMessage.getProperties().containsKey("background_color"))
                customTable.put("background_color", qbChatMessage.getProperties().get("background_color"));
            if (qbChatMessage.getProperties().containsKey("font_color"))
                customTable.put("font_color", qbChatMessage.getProperties().get("font_color"));
            if (qbChatMessage.getProperties().containsKey("icon_url"))
                customTable.put("icon_url", qbChatMessage.getProperties().get("icon_url"));
            if (qbChatMessage.getProperties().containsKey("webview_url"))
                customTable.put("webview_url", qbChatMessage.getProperties().get("webview_url"));
            if (qbChatMessage.getProperties().containsKey("webviewAppName"))
                customTable.put("webviewAppName", qbChatMessage.getProperties().get("webviewAppName"));

            return customTable.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public h_2<JSONObject> retrieveMessages(String chatDialogId, String fromDate, int page, int pageLimit) {
        String pageStr = String.valueOf(page);
        com.google.common.collect.a0<String, String> tempParams;
        if (pageLimit > 0) {
            tempParams = com.google.common.collect.a0.a(
                    "chat_dialog_id", chatDialogId,
                    "date_sent_gte", fromDate,
                    "page", pageStr,
                    "limit", String.valueOf(pageLimit)
            );
        } else {
            tempParams = com.google.common.collect.a0.a(
                    "chat_dialog_id", chatDialogId,
                    "date_sent_gte", fromDate,
                    "page", pageStr
            );
        }

        t requestBody = buildFormBody(signParams(tempParams));
        d0.a reqBuilder = new d0.a();
        reqBuilder.b("https://messenger.example/rest/mobile/retrieveMessages");
        reqBuilder.a(requestBody);
        d0 request = reqBuilder.a();

        i_2<JSONObject> promise = new i_2<>();
        enqueueRequest(request, promise);
        return promise.a();
    }

    private t buildFormBody(Map<String, String> params) {
        t.a builder = new t.a();
        for (String key : params.keySet())
            builder.a(key, params.get(key));
        return builder.a();
    }

    private z buildMultipartBody(Map<String, String> params, File file, String type) {
        z.a builder = new z.a();
        if (file != null) {
            builder.a(z.h);
            builder.a("file", file.getName(), e0.a(y.a(type + "/*"), file));
        }
        for (String key : params.keySet()) {
            builder.a(key, params.get(key));
        }
        return builder.a();
    }

    private Map<String, String> signParams(com.google.common.collect.a0<String, String> params) {
        Map<String, String> allParams = new TreeMap<>((a, b) -> a.compareTo(b));

        allParams.put("timestamp", String.valueOf(new Date().getTime() / 1000));

        String password = App.shared().getScreenLockerPassword();
        allParams.put("pin", TextUtils.isEmpty(password) ? "****" : password);

        if (FeatureFlags.autoUpdateEnabled)
            allParams.put("_deviceID", deviceId);

        if (!TextUtils.isEmpty(login))
            allParams.put("login", login);

        if (params != null)
            allParams.putAll(params);

        // Sign params
        String key = Joiner.on("#").join(allParams.values());
        String md5 = MD5.hex(key);

        allParams.put("_a", md5);
        return allParams;
    }

    private void enqueueRequest(d0 request, i_2<JSONObject> completer) {
        httpClient.a(request).a(new g_2() {
            @Override
            public void a(f_2 call, IOException e) {
                completer.a(e);
            }

            @Override
            public void a(f_2 call, f0 response) {
                String responseBody = response.a().p();

                if (TextUtils.isEmpty(responseBody)) {
                    completer.a(new Exception("Empty response"));
                    return;
                }

                try {
                    JSONObject json = new JSONObject(responseBody);
                    completer.a(json);

                } catch (JSONException e) {
                    completer.a(e);
                }
            }
        });
    }

}
