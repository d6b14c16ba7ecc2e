/*
 * Stand-in for the company server's state (the real server can't be reached here). One Backend is
 * shared in-process by the REST stand-in (CompanyServer) and the QuickBlox stand-in: users with
 * their logins, passwords, bound devices and pass-code pins, per-user data (contact names, notes),
 * dialogs and messages, the action queue, the SDK parameters, sessions and the pushes to deliver.
 */
package stand_in.server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

    public static class User {
        public int id;
        public String login;
        public String password;
        public String fullName = "";
        public String email = "";
        /** The ID other users search for. */
        public String alias;
        /** Device the login is bound to; empty when none. */
        public String deviceId = "";
        /** Pass-code pin the device last signed with ("****" when none). */
        public String pin = "****";
        /** Push token JSON sent by saveUser ("platform", "voip", "normal"). */
        public String appToken;
        public boolean notifySound = true;
        public int wrongPasswordCount;
        public Date createdAt = new Date();
        public Date updatedAt = createdAt;
        /** getData/setData store, by type ("note", "contact", "room_notify", ...). */
        public Map<String, JSONObject> data = new HashMap<>();
    }

    public static class Dialog {
        public String id;
        /** QuickBlox codes: 1 public group, 2 group, 3 private. */
        public int type;
        public String name;
        public String photo;
        public int ownerId;
        public List<Integer> occupants = new ArrayList<>();
        public Date createdAt = new Date();
        public Date updatedAt = createdAt;
        public List<Message> messages = new ArrayList<>();
    }

    public static class Message {
        public String id;
        public String dialogId;
        public int senderId;
        public int recipientId;
        public String body;
        public String type;
        public String uuid;
        public String mediaData;
        /** Extra message properties as JSON text ("type", "title", "webview_url", ...). */
        public String custom;
        /** Seconds since the epoch. */
        public long dateSent;
        public Date createdAt = new Date();
        public List<Integer> readIds = new ArrayList<>();
        public List<Integer> deliveredIds = new ArrayList<>();
        /** Id of the uploaded file in {@link #blobs}, or null. */
        public String blobId;
    }

    public static class Blob {
        public String id;
        public String name;
        public String contentType;
        public byte[] content;
    }

    public static class Action {
        public String id;
        /** User the action is queued for. */
        public String userId;
        /** JSON text with "type", "ids", "date_sent". */
        public String content;
    }

    public static class Push {
        public int recipientId;
        /** Device the recipient was bound to when the push was asked for. */
        public String deviceId;
        /** The notification: msgType, sender, topic, text, text_object, custom. */
        public JSONObject payload;
        public Date date = new Date();
    }

    public static class Session {
        public int id;
        public String token;
        public int userId;
        public String nonce;
        public long ts;
        public Date createdAt = new Date();
    }

    /** What init2 hands out. */
    public static class SdkParameters {
        public String appId = "1";
        public String authKey;
        public String authSecret;
        public String accountKey;
        public String apiEndpoint;
        public String chatEndpoint;
        public String s3Bucket = "qb";
        public String appUrl = "/webview/bulletin/?def";
        public JSONObject chatMenu = new JSONObject();
        public JSONArray turnServers = new JSONArray();

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("appId", appId);
            json.put("authKey", authKey);
            json.put("authSecret", authSecret);
            json.put("accountKey", accountKey);
            json.put("apiEndpoint", apiEndpoint);
            json.put("chatEndopint", chatEndpoint);
            json.put("s3Bucket", s3Bucket);
            json.put("appUrl", appUrl);
            json.put("chatMenu", chatMenu);
            json.put("turnServer", turnServers);
            return json;
        }
    }

    public final SdkParameters sdk = new SdkParameters();
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Dialog> dialogs = new LinkedHashMap<>();
    public final Map<String, Blob> blobs = new HashMap<>();
    public final List<Action> actions = new ArrayList<>();
    public final Map<Integer, List<Push>> pushes = new HashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    /** Latest app version by "os/key", e.g. "android/com.tellanix.uim". */
    public final Map<String, String> versions = new HashMap<>();
    /** Link previews by URL (the stand-in fetches no outside page). */
    public final Map<String, JSONObject> previews = new HashMap<>();
    /** QR-code web logins: token to the user who confirmed it (null while pending). */
    public final Map<String, Integer> qrLogins = new HashMap<>();

    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1001;
    private int nextId = 1;

    public Backend() {
        sdk.authKey = randomHex(8);
        sdk.authSecret = randomHex(16);
        sdk.accountKey = randomHex(10);
        versions.put("android/com.tellanix.uim", "1.3.40");
    }

    /**
     * Points the endpoints init2 hands out at the stand-in's base URL, and builds the room's attachment grid:
     * the web app at that address, then the system items the room handles.
     */
    public synchronized void pointAt(String baseUrl, String host) {
        sdk.apiEndpoint = baseUrl;
        sdk.chatEndpoint = host;
        sdk.turnServers = new JSONArray();
        JSONArray attach = new JSONArray();
        String[][] items = {{"webview", "Bulletin", baseUrl + sdk.appUrl}, {"sys", "Photo", "photo"}, {"sys", "Video", "video"},
                {"sys", "File", "file"}, {"sys", "Camera", "camera"}, {"sys", "Voice call", "voicecall"},
                {"sys", "Video call", "videocall"}};
        try {
            sdk.turnServers.put(new JSONObject().put("url", new JSONArray().put("turn:" + host + ":3478"))
                    .put("username", "uim").put("password", sdk.accountKey));
            for (String[] item : items) {
                JSONObject name = new JSONObject().put("en-us", item[1]).put("zh-tw", item[1]).put("zh-cn", item[1]);
                attach.put(new JSONObject().put("type", item[0]).put("icon", "").put("name", name).put("url", item[2]));
            }
            sdk.chatMenu.put("attach", attach);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private String nextObjectId() {
        return String.format("%024x", nextId++);
    }

    // ---- users

    public synchronized User createUser(String login, String password, String fullName) {
        if (userByLogin(login) != null) {
            throw new IllegalArgumentException("login taken: " + login);
        }
        User user = new User();
        user.id = nextUserId++;
        user.login = login;
        user.password = password;
        user.fullName = fullName == null ? "" : fullName;
        user.alias = String.valueOf(100000 + user.id);
        users.put(user.id, user);
        return user;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized User userByLogin(String login) {
        for (User user : users.values()) {
            if (user.login.equals(login)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User userByDevice(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (deviceId.equals(user.deviceId)) {
                return user;
            }
        }
        return null;
    }

    /** The user with this login and password, or null. */
    public synchronized User checkPassword(String login, String password) {
        User user = userByLogin(login);
        return user != null && user.password.equals(password) ? user : null;
    }

    /** Users whose ID (alias), login or numeric id equals the query. */
    public synchronized List<User> findUsers(String query) {
        List<User> found = new ArrayList<>();
        for (User user : users.values()) {
            if (user.alias.equals(query) || user.login.equals(query) || String.valueOf(user.id).equals(query)) {
                found.add(user);
            }
        }
        return found;
    }

    /** The account bound to this device, created and bound on first use (device sign-up). */
    public synchronized User signUpDevice(String deviceId) {
        User user = userByDevice(deviceId);
        if (user == null) {
            // No name yet; the login is the ID others find the account by (its alias).
            user = createUser(String.valueOf(100000 + nextUserId), randomHex(8), "");
            user.deviceId = deviceId;
        }
        return user;
    }

    // ---- dialogs and messages

    public synchronized Dialog createDialog(int type, String name, int ownerId, Collection<Integer> occupants) {
        Dialog dialog = new Dialog();
        dialog.id = nextObjectId();
        dialog.type = type;
        dialog.name = name;
        dialog.ownerId = ownerId;
        dialog.occupants.addAll(occupants);
        if (!dialog.occupants.contains(ownerId)) {
            dialog.occupants.add(ownerId);
        }
        dialogs.put(dialog.id, dialog);
        return dialog;
    }

    public synchronized Dialog dialog(String id) {
        return dialogs.get(id);
    }

    /** Dialogs the user is in, last updated first. */
    public synchronized List<Dialog> dialogsOf(int userId) {
        List<Dialog> found = new ArrayList<>();
        for (Dialog dialog : dialogs.values()) {
            if (dialog.occupants.contains(userId)) {
                found.add(dialog);
            }
        }
        found.sort((a, b) -> b.updatedAt.compareTo(a.updatedAt));
        return found;
    }

    public synchronized Message addMessage(String dialogId, int senderId, String body, String type, String uuid) {
        Dialog dialog = dialogs.get(dialogId);
        Message message = new Message();
        message.id = nextObjectId();
        message.dialogId = dialogId;
        message.senderId = senderId;
        message.body = body;
        message.type = type;
        message.uuid = uuid;
        message.dateSent = message.createdAt.getTime() / 1000;
        message.readIds.add(senderId);
        if (dialog.type == 3) {
            for (Integer occupant : dialog.occupants) {
                if (occupant != senderId) {
                    message.recipientId = occupant;
                }
            }
        }
        dialog.messages.add(message);
        dialog.updatedAt = message.createdAt;
        return message;
    }

    /** Messages of a dialog sent at or after sinceSeconds, oldest first, a page of them. */
    public synchronized List<Message> messages(String dialogId, long sinceSeconds, int skip, int limit) {
        List<Message> found = new ArrayList<>();
        for (Message message : dialogs.get(dialogId).messages) {
            if (message.dateSent >= sinceSeconds) {
                found.add(message);
            }
        }
        int from = Math.min(skip, found.size());
        return new ArrayList<>(found.subList(from, Math.min(found.size(), from + limit)));
    }

    public synchronized Blob addBlob(String name, String contentType, byte[] content) {
        Blob blob = new Blob();
        blob.id = nextObjectId();
        blob.name = name;
        blob.contentType = contentType;
        blob.content = content;
        blobs.put(blob.id, blob);
        return blob;
    }

    // ---- action queue

    public synchronized Action queueAction(String userId, String content) {
        Action action = new Action();
        action.id = String.valueOf(nextId++);
        action.userId = userId;
        action.content = content;
        actions.add(action);
        return action;
    }

    public synchronized List<Action> actionsFor(String userId) {
        List<Action> found = new ArrayList<>();
        for (Action action : actions) {
            if (action.userId.equals(userId)) {
                found.add(action);
            }
        }
        return found;
    }

    /** Removes the user's actions with these ids; returns how many went. */
    public synchronized int deleteActions(String userId, Collection<String> ids) {
        int count = 0;
        for (Iterator<Action> it = actions.iterator(); it.hasNext(); ) {
            Action action = it.next();
            if (action.userId.equals(userId) && ids.contains(action.id)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    // ---- pushes

    public synchronized Push push(int recipientId, JSONObject payload) {
        Push push = new Push();
        push.recipientId = recipientId;
        User user = users.get(recipientId);
        push.deviceId = user == null ? "" : user.deviceId;
        push.payload = payload;
        pushes.computeIfAbsent(recipientId, k -> new ArrayList<>()).add(push);
        return push;
    }

    /** The pushes waiting for a user, in order. */
    public synchronized List<Push> pushesFor(int recipientId) {
        List<Push> list = pushes.get(recipientId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Hands over the pushes waiting for a user and forgets them. */
    public synchronized List<Push> takePushes(int recipientId) {
        List<Push> list = pushes.remove(recipientId);
        return list == null ? new ArrayList<>() : list;
    }

    // ---- sessions

    public synchronized Session createSession(int userId, String nonce) {
        Session session = new Session();
        session.id = nextId++;
        session.token = randomHex(20);
        session.userId = userId;
        session.nonce = nonce;
        session.ts = session.createdAt.getTime() / 1000;
        sessions.put(session.token, session);
        return session;
    }

    public synchronized Session session(String token) {
        return sessions.get(token);
    }

    // ---- QR-code web login

    /** A new pending QR-code login token (what the web page shows as a code). */
    public synchronized String openQrLogin() {
        String token = randomHex(12);
        qrLogins.put(token, null);
        return token;
    }

    /** Confirms a pending token for the user; false when the token is unknown or used. */
    public synchronized boolean confirmQrLogin(String token, int userId) {
        if (!qrLogins.containsKey(token) || qrLogins.get(token) != null) {
            return false;
        }
        qrLogins.put(token, userId);
        return true;
    }

    /** Forgets what the server keeps for the user: data, queued actions and pushes. */
    public synchronized void destroyUserData(User user) {
        user.data.clear();
        actions.removeIf(action -> action.userId.equals(String.valueOf(user.id)));
        pushes.remove(user.id);
    }

    /** Dates in the servers' format, e.g. 2020-05-01T10:00:00+0000. */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
