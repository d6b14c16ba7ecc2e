package com.tellanix.uim.api;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.collect.ImmutableMap;
import com.quickblox.chat.model.QBChatMessage;
import com.tellanix.uim.App;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.manager.api.models.Action;
import com.tellanix.uim.manager.api.models.ActionType;
import com.tellanix.uim.manager.api.models.Params;
import com.tellanix.uim.manager.api.models.PushType;
import com.tellanix.uim.manager.api.models.QBChatDialogs;
import com.tellanix.uim.manager.api.models.QBChatMessages;
import com.tellanix.uim.manager.api.models.ResAction;
import com.tellanix.uim.manager.api.models.ResData;
import com.tellanix.uim.manager.api.models.Result;
import com.tellanix.uim.manager.api.models.Users;
import com.tellanix.uim.manager.api.models.WebPreview;
import com.tellanix.uim.manager.fcm.FcmCommands;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.ServerDomain;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The company server's calls for one server domain: a MobileApiClient pointed at the domain's host
 * and signing with its account. Every answer is the server's status/msg/data envelope; a false
 * status fails the task with the server's message.
 */
public class ApiManager {
    /** Answers are read on the thread that delivers them, so workers waiting on a latch get them. */
    private static final Executor DIRECT = Runnable::run;

    protected final MobileApiClient client = new MobileApiClient();
    private final String domainId;

    public ApiManager(ServerDomain serverDomain) {
        this.domainId = serverDomain == null ? "default" : serverDomain.getId();
        useDomain(serverDomain);
    }

    /** The manager of a domain, as the QR-code login reaches it. */
    public static ApiManager shared(String domainId) {
        return FriendPushNotifier.getInstance(domainId);
    }

    private void useDomain(ServerDomain serverDomain) {
        if (serverDomain != null) {
            client.serverHost = serverDomain.getDomain();
            client.login = serverDomain.getAccount();
        }
    }

    /** Reads the domain row again, so a manager made before the domain was stored uses its host and account. */
    public void prepareServerDomain() {
        useDomain(RealmManager.findServerDomain(domainId));
    }

    private interface Reader<T> {
        T read(JSONObject json) throws Exception;
    }

    private static <T> Task<T> answer(Task<JSONObject> request, Reader<T> reader) {
        return request.continueWith(DIRECT, task -> {
            if (!task.isSuccessful()) {
                throw task.getException();
            }
            JSONObject json = task.getResult();
            if (!json.optBoolean("status")) {
                throw new Exception(json.optString("msg"));
            }
            return reader.read(json);
        });
    }

    private static <T> Task<T> data(Task<JSONObject> request, Class<T> type) {
        return answer(request, json -> new Result<>(json, type).getData());
    }

    // ---- account

    /** Device sign-up: the account bound to this device, made on first use. */
    public Task<APIUser> autoSignUp() {
        return data(client.getMobileInfo(), APIUser.class);
    }

    public Task<APIUser> login(String login, String password) {
        return data(client.login(login, password), APIUser.class);
    }

    public Task<Void> signUp(String account, String email, String fullName, String password) {
        return answer(client.saveUserWithEmail(account, email, fullName, password), json -> null);
    }

    /** Saves my display name; the task gives the name the server stored. */
    public Task<String> editProfileName(String account, String password, String name) {
        return answer(client.updateUser(account, password, name), json -> json.getJSONObject("data").optString("full_name"));
    }

    /** Which device the account is bound to (inferred: the server's queryDeviceIDByLogin). */
    public Task<String> registerDevice(String deviceId) {
        return answer(client.queryDeviceIdByLogin(), json -> json.getJSONObject("data").optString("deviceID"));
    }

    /** Frees the account from this device. */
    public Task<Boolean> unbind() {
        return answer(client.unbundle(), json -> true);
    }

    /** Asks the server to forget my data (actions, pushes, settings). */
    public Task<Void> requestNewInfo() {
        return answer(client.egmDestroy(), json -> null);
    }

    public Task<Boolean> setWrongCount(int count) {
        return answer(client.reportWrongPassword(count), json -> true);
    }

    public Task<Void> registerPushToken(String account, String token) {
        return answer(client.saveAppToken(account, token), json -> null);
    }

    /** Stores the switch once the server has it (App shows the change). */
    public Task<Boolean> setNotificationSound(boolean enable) {
        return answer(client.setNotifySound(enable), json -> enable).onSuccessTask(enabled -> {
            App.shared().enablePushNotificationSound(enabled);
            return Tasks.forResult(enabled);
        });
    }

    public Task<Params> fetchSdkParams() {
        return data(client.initSession(), Params.class);
    }

    public Task<String> getServerVersion() {
        return answer(client.getAppVersion(), json -> json.getJSONObject("data").optString("version"));
    }

    // ---- users

    /** Users whose ID, login or number is the query. */
    public Task<List<APIUser>> findUsers(String query) {
        return answer(client.findContact(query), json -> new Users(json.getJSONObject("data")).getUsers());
    }

    /** Users by their comma-separated QuickBlox ids. */
    public Task<List<APIUser>> fetchUsers(String userIds) {
        return answer(client.mapContactRemoteId(userIds), json -> new Users(json.getJSONObject("data")).getUsers());
    }

    public Task<JSONObject> fetchUserSetting(String userId, String type) {
        return answer(client.getData(userId, type), json -> new ResData(json).getData());
    }

    public Task<Void> updateUserSetting(String userId, String type, JSONObject setting) {
        return answer(client.setData(userId, type, setting), json -> null);
    }

    // ---- action queue

    public Task<Collection<Action>> fetchActions(String userId) {
        return answer(client.getAction(userId), json -> new ResAction(json).getData());
    }

    /** Queues an action for a user; the task gives its id. */
    public Task<String> postAction(String userId, ActionType type, List<String> ids, String dateSent) {
        Action action = new Action();
        action.setUserID(userId);
        action.setType(type);
        action.setIds(TextUtils.join(",", ids));
        action.setDateSent(dateSent);
        return answer(client.addAction(action), json -> json.getJSONObject("data").optString("actionID"));
    }

    public Task<String> sendOccupantAction(String userId, ActionType type, List<String> ids, String dateSent) {
        return postAction(userId, type, ids, dateSent);
    }

    public Task<Void> deleteActions(String userId, Collection<String> actionIds) {
        return answer(client.deleteActions(userId, actionIds), json -> null);
    }

    // ---- messages

    /** Stores a message (with its file) on the server; the task gives the stored message. */
    public Task<JSONObject> sendMessage(QBChatMessage message, String dateSentClient, String dialogId, String uuid,
                                        String body, File file, String type) {
        return answer(client.createMessage(message, dateSentClient, dialogId, uuid, body, file, type),
                json -> json.getJSONObject("data"));
    }

    public Call<QBChatDialogs> getDialogs() {
        return new Call<>(client.retrieveDialogs(), QBChatDialogs.class);
    }

    /** Messages of a dialog sent since the date (all when null), at most limit of them (no limit when 0). */
    public Call<QBChatMessages> getMessages(String dialogId, Date since, int limit) {
        String fromDate = since == null ? "0" : String.valueOf(since.getTime() / 1000);
        return new Call<>(client.retrieveMessages(dialogId, fromDate, 1, limit), QBChatMessages.class);
    }

    public Task<WebPreview> fetchWebPreview(String url) {
        return answer(client.webPreview(url), json -> new Result<>(json, WebPreview.class, Result.Type.TYPE_Preview).getData());
    }

    // ---- pushes through the server's notify

    public Task<JSONObject> sendMessagePush(String senderId, Collection<Integer> userIds, String roomId, String messageId, String text) {
        return client.sendNotification(senderId, userIds, text, null, PushType.Normal.toString(),
                custom(FcmCommands.PushCommand.Chat, ImmutableMap.of("roomID", roomId, "messageId", messageId)));
    }

    public Task<JSONObject> notifyRoomInvite(String senderId, Collection<Integer> userIds, String roomId) {
        return client.sendNotification(senderId, userIds, null, null, PushType.Normal.toString(),
                custom(FcmCommands.PushCommand.InviteRoom, ImmutableMap.of("roomID", roomId, "who", senderId)));
    }

    /** Wakes the callees for a call: the VoIP push carries caller and session ids. */
    public Task<JSONObject> sendCallPush(String senderId, Collection<Integer> userIds, Map<String, String> callInfo) {
        return client.sendNotification(senderId, userIds, null, null, PushType.VoIP.toString(),
                custom(FcmCommands.PushCommand.VoIP, callInfo));
    }

    /** Tells the callees of a call that ended before it was set up. */
    public Task<JSONObject> sendCallNotification(String senderId, Collection<Integer> userIds) {
        return client.sendNotification(senderId, userIds, null, null, PushType.Normal.toString(),
                custom(FcmCommands.PushCommand.MissCall, ImmutableMap.of()));
    }

    private static JSONObject custom(FcmCommands.PushCommand command, Map<String, String> values) {
        JSONObject custom = new JSONObject();
        try {
            custom.put("cmd", command.toString());
            for (Map.Entry<String, String> entry : values.entrySet()) {
                custom.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return custom;
    }

    /** QR-code login: confirms the token of the scanned address for my account. */
    public Task<Void> setDataByPath(String url) {
        Uri uri = Uri.parse(url);
        String token = uri.getQueryParameter("token");
        if (TextUtils.isEmpty(token)) {
            token = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(token)) {
            return Tasks.forException(new Exception("No token in " + url));
        }
        return answer(client.qrcodeLogin(token), json -> null);
    }

    /** One request whose answer goes to one callback (as the workers wait for it). */
    public static class Call<T> {
        private final Task<JSONObject> request;
        private final Class<T> type;

        Call(Task<JSONObject> request, Class<T> type) {
            this.request = request;
            this.type = type;
        }

        public void enqueue(Callback<T> callback) {
            request.addOnCompleteListener(DIRECT, task -> callback.onResponse(new Response<>(
                    task.isSuccessful() ? new Result<>(task.getResult(), type, Result.Type.TYPE_Array) : null)));
        }
    }

    public interface Callback<T> {
        void onResponse(Response<T> response);
    }

    public static class Response<T> {
        private final Result<T> result;

        Response(Result<T> result) {
            this.result = result;
        }

        /** The request went through and the server answered with status true. */
        public boolean isSuccessful() {
            return result != null && result.getStatus();
        }

        public T getData() {
            return result == null ? null : result.getData();
        }
    }
}
