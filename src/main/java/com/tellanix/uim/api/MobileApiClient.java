/*
 * Wraps a messenger backend's mobile REST endpoints as asynchronous calls that each resolve to a
 * parsed JSONObject. Almost every public method follows one path: it collects its endpoint fields
 * and passes them through signParams. That adds the common timestamp, pin, device and login fields
 * plus an MD5 value under _a. The result is encoded as a form or multipart body, sent to the host
 * chosen by resolveUrl, and handed with a fresh TaskCompletionSource to enqueueRequest. The public
 * login and serverHost fields are shared state read at request time, so changing them affects
 * later calls only; getAppVersion is the one request sent without signing.
 */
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

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jivesoftware.smack.util.MD5;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileApiClient {
    /**
     * Built once in the constructor and reused by every call, so all requests share one OkHttp
     * connection pool and dispatcher.
     */
    private OkHttpClient httpClient;
    /**
     * Captured from App.uuid when the client is constructed, so later changes to App.uuid are not
     * seen. It is sent as _deviceID when auto update is flagged on, and setNotifySound also sends
     * it as the login.
     */
    private String deviceId;
    /**
     * When non-empty, signParams adds it as the login field of every signed request; a method that
     * passes its own login value overrides it for that request only.
     */
    public String login;
    /**
     * Optional host override, read by resolveUrl on each request; empty or null keeps the built-in
     * host.
     */
    public String serverHost;

    /**
     * Replaces the built-in host prefix with serverHost, adding an https scheme unless serverHost
     * already starts with http, which also covers https. For a bare host name H, the login
     * endpoint becomes the same path under https and H. A value that already carries a scheme is
     * inserted as it stands.
     */
    private String resolveUrl(String url) {
        if (TextUtils.isEmpty(serverHost)) return url;
        return url.replace("https://messenger.example", serverHost.startsWith("http") ? serverHost : "https://" + serverHost);
    }

    public MobileApiClient() {
        // Read once here, so App.uuid has to be set before the client is created.
        deviceId = App.uuid;
        initClient();
    }

    private void initClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Only the connect phase is capped at ten seconds; read and write keep OkHttp's own
        // defaults. A timeout reaches the Task through onFailure.
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    public Task<JSONObject> saveUserWithEmail(String login, String email, String fullName, String password) {
        // Guava's ImmutableMap.of rejects null values, so a null email, name, login or password
        // throws NullPointerException here before any request is made. The login argument replaces
        // the login field because caller params are merged last in signParams.
        Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "email", email,
                "full_name", fullName,
                "login", login,
                "password", password,
                "replace", "0"
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        // Every endpoint is written against the built-in host so that resolveUrl can swap it in
        // one place.
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/saveUser"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        // Each call gets its own completion source, and enqueueRequest settles it from whichever
        // callback OkHttp fires.
        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> initSession() {
        // The package name is sent under the topic key, next to the locale tag and the device
        // model.
        Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "locale", MediaFileUtils.getLocaleTag(),
                "deviceModel", Build.MODEL,
                "topic", App.shared().getPackageName()
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/init2"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> login(String login, String password) {
        Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "login", login,
                "password", password
        ));

        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/login"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    /**
     * The string is sent as given under q, so the caller does any joining of several contacts.
     * Only fields differs from mapContactRemoteId, which uses the same endpoint with remoteID.
     */
    public Task<JSONObject> mapContactLogin(String contacts) {
        Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "q", contacts,
                "fields", "login"
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/mapContact"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> mapContactRemoteId(String remoteIds) {
        Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "q", remoteIds,
                "fields", "remoteID"
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/mapContact"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> queryDeviceIdByLogin() {
        // ttime and signParams' timestamp are both seconds since the epoch but are computed
        // separately, so they can differ by one if a second boundary falls between them.
        Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "ttime", String.valueOf(new Date().getTime() / 1000)
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/queryDeviceIDByLogin"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();

    }

    public Task<JSONObject> getWebview() {
        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "ttime", String.valueOf(new Date().getTime() / 1000)
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/getWebview"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> unbundle() {
        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "ttime", String.valueOf(new Date().getTime() / 1000)
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/unbundle"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    /**
     * Same endpoint as saveUserWithEmail, but replace is set to 1 instead of 0.
     */
    public Task<JSONObject> updateUser(String login, String oldPassword, String newPassword) {
        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "full_name", newPassword,
                "login", login,
                "password", oldPassword,
                "replace", "1"
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/saveUser"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> getAction(String userId) {
        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of("userid", userId));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/getAction"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> qrcodeLogin(String token) {
        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of("token", token));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/qrcode_login"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> retrieveDialogs() {
        // Passing null skips the merge in signParams, so only the common fields and _a are sent.
        final Map<String, String> params = signParams(null);
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/retrieveDialogs"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    /**
     * Unsigned: the body holds only os and key, with no timestamp, pin, login or _a. Without
     * serverHost the request goes to a separate updates host; with one, it goes to the version
     * path under serverHost.
     */
    public Task<JSONObject> getAppVersion() {
        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();

        FormBody.Builder builder = new FormBody.Builder();

        builder.add("os", "android");
        builder.add("key", "com.tellanix.uim");

        FormBody requestBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(TextUtils.isEmpty(serverHost) ? "https://updates.example/rest/version/get" : resolveUrl("https://messenger.example/rest/version/get"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> webPreview(String url) {
        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of("url", url));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/webpreview"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> findContact(String query) {
        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of("q", query));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/findContact"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> getData(String userId, String type) {
        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "type", type,
                "userid", userId
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/getData"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> egmDestroy() {
        final Map<String, String> params = signParams(null);
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/egmDestroy"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> getMobileInfo() {
        final Map<String, String> params = signParams(null);
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/getMobileInfo"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    /**
     * The same token fills both the voip and normal slots, and the JSON is sent as one string
     * field. A JSONException fails the Task at once and returns without sending anything.
     */
    public Task<JSONObject> saveAppToken(String login, String token) {
        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();

        JSONObject appToken = new JSONObject();
        try {
            appToken.put("platform", "android");
            appToken.put("voip", token);
            appToken.put("normal", token);
        } catch (JSONException e) {
            e.printStackTrace();
            promise.setException(e);
            return promise.getTask();
        }

        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "appToken", appToken.toString(),
                "login", login
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/saveUser"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        enqueueRequest(request, promise);

        return promise.getTask();

    }

    /**
     * Same as sendNotification with no text_object.
     */
    public Task<JSONObject> notifyUsers(String text, Collection<Integer> users, String pushType, String type,
                                       JSONObject customTable) {
        return sendNotification(text, users, pushType, null, type, customTable);
    }

    /**
     * Builds one wrapper {id, notify} per receiver and posts the whole array as the json field.
     * The text argument is stored under sender. A non-empty pushType is stored under text together
     * with sound default.
     */
    public Task<JSONObject> sendNotification(String text, Collection<Integer> users, String pushType,
                                            JSONObject text_object, String type, JSONObject customTable) {
        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();

        JSONArray notificationArray = new JSONArray();

        try {
            JSONObject notificationItem = new JSONObject();
            notificationItem.put("msgType", type);
            notificationItem.put("dev", 0);
            notificationItem.put("sender", text);

            // Only a type equal to voip uses the voip topic; any other type, including null, gets
            // the base package topic.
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

            // Without customTable every wrapper refers to the same notificationItem object. That
            // works because only the serialized array is sent. An empty users collection still
            // posts an empty array.
            for (Integer user : users) {
                JSONObject userItem = notificationItem;
                if (customTable != null) {
                    // This writes into the caller's customTable, so after the call it holds the
                    // last receiver's id. For users 5 then 8, the first copy's custom string
                    // carries key_receiver_id 5 and the second carries 8, because custom is
                    // serialized again on each pass.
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
            promise.setException(e);
            return promise.getTask();
        }

        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "json", notificationArray.toString()
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/notify"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> addAction(Action action) {
        // actionContent and getUserID must be non-null, since ImmutableMap.of rejects null values.
        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "action", action.actionContent(),
                "userid", action.getUserID()
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/addAction"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> deleteActions(String userId, Collection<String> actionIds) {
        // Ids are joined without quotes inside brackets: ids 7 and 9 give [7,9], and an empty
        // collection gives [].
        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "actionID", String.format("[%s]", TextUtils.join(",", actionIds)),
                "userid", userId
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/deleteAction"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> setData(String userId, String type, JSONObject data) {
        // data is serialized with JSONObject.toString into a single form field; a null data throws
        // before any request.
        final Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "data", data.toString(),
                "type", type,
                "userid", userId
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/setData"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> reportWrongPassword(int count) {
        // count is sent as a decimal string alongside ttime in seconds.
        String timestamp = String.valueOf(new Date().getTime() / 1000);
        Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of(
                "count", String.valueOf(count),
                "ttime", timestamp
        ));
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/wrongPassword"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    public Task<JSONObject> setNotifySound(boolean enable) {
        // deviceId is passed as login, so it replaces the login field for this request.
        Map<String, String> params = signParams(com.google.common.collect.ImmutableMap.of("login", deviceId));
        // signParams returns a mutable TreeMap, so the extra field can be added here. Because it
        // is added after signing, its value is not part of the string hashed into _a.
        params.put("_notify_sound", enable ? "1" : "0");
        FormBody requestBody = buildFormBody(params);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/saveUser"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    /**
     * Text messages go as a plain form post; every other type goes as multipart with the file
     * attached. Both go to the same createMessage endpoint with the same signed fields.
     */
    public Task<JSONObject> createMessage(QBChatMessage qbChatMessage, String ttime, String chatDialogId, String uuid, String message, File file, String type) {

        String newMessage = "";

        // The body is sent as Base64 of its UTF-8 bytes. Base64.DEFAULT wraps lines, so long text
        // yields newline characters in the value. A null or empty message is sent as the empty
        // string.
        if (!TextUtils.isEmpty(message)) {
            try {
                newMessage = Base64.encodeToString(message.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Java platforms are required to support UTF-8, so this raw-text fallback is not
                // expected to run.
                newMessage = message;
            }
        }

        // Guava's builder put rejects null values and build rejects duplicate keys, so ttime,
        // chatDialogId, uuid and type must all be non-null.
        com.google.common.collect.ImmutableMap.Builder builder = com.google.common.collect.ImmutableMap.builder();
        builder.put("ttime", ttime);
        builder.put("chat_dialog_id", chatDialogId);
        builder.put("uuid", uuid);
        builder.put("message", newMessage);
        builder.put("extension_type", type);

        // With null properties, neither extension_media_data nor custom is sent.
        if (qbChatMessage.getProperties() != null) {
            if (qbChatMessage.getProperties().containsKey("media_data"))
                builder.put("extension_media_data", qbChatMessage.getProperties().get("media_data"));

            // On success messageExtrasJson returns at least {}, so custom is added whenever
            // properties exist. It is skipped only when that method returns the empty string after
            // a JSONException.
            String custom = messageExtrasJson(qbChatMessage);
            if (!TextUtils.isEmpty(custom))
                builder.put("custom", custom);
        }
        final Map<String, String> params = signParams(builder.build());

        Request request;

        // A null type never reaches this check, because the map builder already rejected it.
        if (MessageType.Text.toString().equals(type)) {
            FormBody requestBody = buildFormBody(params);
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/createMessage"));
            reqBuilder.post(requestBody);
            request = reqBuilder.build();
        } else {
            MultipartBody requestBody = buildMultipartBody(params, file, type);
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/createMessage"));
            reqBuilder.post(requestBody);
            request = reqBuilder.build();
        }

        System.out.println("requestUploadFile: " + request.toString());
        // only the keys are logged, the values hold the screen locker pin
        System.out.println("requestUploadFile: " + params.keySet().toString());

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);

        return promise.getTask();
    }

    /**
     * Copies a fixed set of property keys from the chat message into a JSON object, leaving out
     * keys that are absent, so a message with none of them yields {}. Properties are read here
     * without a null check, so createMessage checks them first.
     */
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
            // After a JSONException the method returns the empty string, which createMessage
            // treats as having no custom field.
            e.printStackTrace();
        }

        return "";
    }

    /**
     * fromDate is sent as given under date_sent_gte. A pageLimit of zero or less drops the limit
     * key. For example, page 2 with pageLimit 0 sends only chat_dialog_id, date_sent_gte and page.
     */
    public Task<JSONObject> retrieveMessages(String chatDialogId, String fromDate, int page, int pageLimit) {
        String pageStr = String.valueOf(page);
        com.google.common.collect.ImmutableMap<String, String> tempParams;
        if (pageLimit > 0) {
            tempParams = com.google.common.collect.ImmutableMap.of(
                    "chat_dialog_id", chatDialogId,
                    "date_sent_gte", fromDate,
                    "page", pageStr,
                    "limit", String.valueOf(pageLimit)
            );
        } else {
            tempParams = com.google.common.collect.ImmutableMap.of(
                    "chat_dialog_id", chatDialogId,
                    "date_sent_gte", fromDate,
                    "page", pageStr
            );
        }

        FormBody requestBody = buildFormBody(signParams(tempParams));
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(resolveUrl("https://messenger.example/rest/mobile/retrieveMessages"));
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        TaskCompletionSource<JSONObject> promise = new TaskCompletionSource<>();
        enqueueRequest(request, promise);
        return promise.getTask();
    }

    /**
     * Fields are added in the map's iteration order; since signParams returns a TreeMap, the body
     * lists them sorted by key.
     */
    private FormBody buildFormBody(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        for (String key : params.keySet())
            builder.add(key, params.get(key));
        return builder.build();
    }

    /**
     * The file part is named file, carries the file's own name and uses a wildcard subtype of
     * type. MediaType.get throws when type does not form a valid media type. A null file gives a
     * body of text fields only.
     */
    private MultipartBody buildMultipartBody(Map<String, String> params, File file, String type) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        if (file != null) {
            builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.get(type + "/*"), file));
        }
        for (String key : params.keySet()) {
            builder.addFormDataPart(key, params.get(key));
        }
        return builder.build();
    }

    /**
     * Builds the sorted field map that every signed request sends. Common fields go in first, so a
     * same-named key from params replaces them; for example, a login passed by the caller wins
     * over the login field.
     */
    private Map<String, String> signParams(com.google.common.collect.ImmutableMap<String, String> params) {
        // Plain String order puts underscore keys such as _deviceID after uppercase letters but
        // before every lowercase key. This order decides the sequence of values in the hashed
        // string.
        Map<String, String> allParams = new TreeMap<>((a, b) -> a.compareTo(b));

        // Seconds since the epoch.
        allParams.put("timestamp", String.valueOf(new Date().getTime() / 1000));

        String password = App.shared().getScreenLockerPassword();
        // With no screen locker password set, the fixed mask is sent in its place.
        allParams.put("pin", TextUtils.isEmpty(password) ? "****" : password);

        if (FeatureFlags.autoUpdateEnabled)
            allParams.put("_deviceID", deviceId);

        if (!TextUtils.isEmpty(login))
            allParams.put("login", login);

        if (params != null)
            allParams.putAll(params);

        // Sign params
        String key = Joiner.on("#").join(allParams.values());
        // Values are joined with # in sorted-key order and hashed; the key names are not part of
        // the string. With the flag off, an empty login field and no locker password, login(u1,
        // pw) orders the keys as login, password, pin, timestamp and hashes u1#pw#****#T, where T
        // is the timestamp.
        String md5 = MD5.hex(key);

        // _a is added after hashing, so it is never part of its own input; anything put into the
        // map after this returns is also outside the hash.
        allParams.put("_a", md5);
        return allParams;
    }

    /**
     * Completes the Task from OkHttp's background callback thread. Every HTTP status is handled
     * alike: a 4xx or 5xx reply with a JSON object body resolves as a normal result.
     */
    private void enqueueRequest(Request request, TaskCompletionSource<JSONObject> completer) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached on connection failures, timeouts and cancellation, with no response to
                // read.
                completer.setException(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody;
                try {
                    // string() reads the whole body into memory and closes it.
                    responseBody = response.body().string();
                } catch (IOException e) {
                    completer.setException(e);
                    return;
                }

                // An empty body fails with a plain Exception rather than a JSONException.
                if (TextUtils.isEmpty(responseBody)) {
                    completer.setException(new Exception("Empty response"));
                    return;
                }

                try {
                    // Only a top-level JSON object is accepted; an array or plain text fails with
                    // JSONException.
                    JSONObject json = new JSONObject(responseBody);
                    completer.setResult(json);

                } catch (JSONException e) {
                    completer.setException(e);
                }
            }
        });
    }

}
