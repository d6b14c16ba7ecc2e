/*
 * Stand-in for the company REST server (/rest/mobile/..., the version check /rest/version/get) and
 * for QuickBlox's REST /session.json, which can't be reached here. A small HTTP server on loopback
 * (the JDK's com.sun.net.httpserver) answering from a shared Backend. Every /rest/mobile request
 * must carry `_a`, the MD5 of its other values joined with "#" in key order (as ApiClient and
 * MobileApiClient sign them); /session.json must carry the HMAC-SHA1 signature AuthService makes.
 */
package stand_in.server;

import com.quickblox.backend.QuickbloxBackend;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP context takes every path, and handle routes by path: /session.json goes to
 * createSession, the version check reads Backend.versions, and /rest/mobile requests pass the `_a`
 * check and then run in mobile while the Backend is locked. mobile works out the calling user from
 * the request before dispatching on the method name. Every reply is a JSON body: the ok and fail
 * envelopes wrap the shapes built by userJson, usersJson, dialogJson and messageJson. Errors
 * thrown while handling become a 400 reply whose msg is the exception message.
 */
public class CompanyServer {
    public final Backend backend;
    private final HttpServer http;
    /**
     * Daemon worker threads that serve the exchanges; stop shuts them down together with the
     * server.
     */
    private final ExecutorService executor;

    private CompanyServer(Backend backend, HttpServer http, ExecutorService executor) {
        this.backend = backend;
        this.http = http;
        this.executor = executor;
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) and points the SDK parameters at it. */
    public static CompanyServer start(Backend backend, int port) throws IOException {
        // Bound to loopback only; a backlog of 0 lets the system choose the queue length.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "company-server");
            thread.setDaemon(true);
            return thread;
        });
        CompanyServer server = new CompanyServer(backend, http, executor);
        // The single root context sees every request path, so unknown paths are answered by handle
        // with a 404 rather than by the HttpServer.
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        // This must come after create: with port 0, only the bound address holds the port the OS
        // picked, and init2 hands this URL out as apiEndpoint.
        backend.pointAt(server.url(), "127.0.0.1");
        return server;
    }

    public int port() {
        // Reads the bound address, so it gives the real port even when start was asked for port 0.
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, what the app's host values (stored domain, serverHost) are set to. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        // stop(0) waits for no in-flight exchange, and shutdownNow interrupts any worker still
        // running.
        http.stop(0);
        executor.shutdownNow();
    }

    /** Runs the stand-in alone: port as the first argument (default 8480). */
    public static void main(String[] args) throws IOException {
        // A first argument that is not a number makes parseInt throw before anything is bound.
        CompanyServer server = start(new Backend(), args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("company server stand-in at " + server.url());
    }

    /**
     * The status stays 200 even when the envelope carries status false (for example an unknown app
     * version); only a bad signature, an unknown path, a session failure or a thrown JSON or
     * runtime error changes it. An IOException is not caught here.
     */
    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            // The session body is JSON, not a form, and createSession both fills the reply and
            // returns the status code.
            if (path.equals("/session.json")) {
                JSONObject session = new JSONObject();
                status = createSession(new JSONObject(new String(body, StandardCharsets.UTF_8)), session);
                reply = session;
            } else if (path.equals("/rest/version/get")) {
                Map<String, Object> params = parseBody(exchange, body);
                // For os=android and key=com.tellanix.uim the lookup key is
                // "android/com.tellanix.uim", the entry the Backend constructor seeds; a missing
                // parameter yields "null" in the key, so no entry matches.
                String version = backend.versions.get(params.get("os") + "/" + params.get("key"));
                reply = version == null ? fail("unknown app") : ok(new JSONObject().put("version", version));
            } else if (path.startsWith("/rest/mobile/")) {
                Map<String, Object> params = parseBody(exchange, body);
                // A missing or wrong `_a` is refused before any method runs or any user state,
                // such as the pin, is touched.
                if (!signatureMatches(params)) {
                    status = 403;
                    reply = fail("signature mismatch");
                } else {
                    // mobile makes several Backend calls and writes User fields directly; holding
                    // the Backend's own lock, which its synchronized methods also take, keeps a
                    // whole request from interleaving with another.
                    synchronized (backend) {
                        reply = mobile(path.substring("/rest/mobile/".length()), params);
                    }
                }
            } else {
                status = 404;
                reply = fail("no such path");
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = fail(String.valueOf(e.getMessage()));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- signatures

    /** `_a` = MD5 of the values of every other text field, sorted by key, joined with "#".
     * `_notify_sound` is left out: MobileApiClient.setNotifySound adds it after signing. */
    static boolean signatureMatches(Map<String, Object> params) {
        // Only a text `_a` counts; a file part under that name fails the check.
        Object given = params.get("_a");
        if (!(given instanceof String)) {
            return false;
        }
        // File parts are left out because only String values are copied. For login=bob and
        // pin=1234 the keys sort as login, pin, so the digest covers "bob#1234", and the
        // lower-case hex must equal `_a` exactly.
        TreeMap<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() instanceof String && !e.getKey().equals("_a") && !e.getKey().equals("_notify_sound")) {
                signed.put(e.getKey(), (String) e.getValue());
            }
        }
        return hex(digest("MD5", null, String.join("#", signed.values()))).equals(given);
    }

    /**
     * Without a key this is a plain message digest; with one it is an HMAC, using the same
     * algorithm name for the Mac and its key. Any failure becomes an IllegalStateException, which
     * handle answers with a 400.
     */
    private static byte[] digest(String algorithm, byte[] key, String text) {
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            if (key == null) {
                return MessageDigest.getInstance(algorithm).digest(data);
            }
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // Java formats a negative byte as its unsigned value, so each byte gives exactly two
            // lower-case digits, for example -1 gives "ff".
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    /** QuickBlox /session.json: checks app id, auth key, signature, then login and password. */
    private int createSession(JSONObject request, JSONObject reply) throws JSONException {
        // A missing user object signs and checks an empty login and password, which leads to 401
        // once the signature holds.
        JSONObject user = request.optJSONObject("user");
        String login = user == null ? "" : user.optString("login");
        String password = user == null ? "" : user.optString("password");
        // The fields are joined in this fixed order with their raw values, not URL-encoded, then
        // keyed with authSecret as UTF-8.
        String toSign = "application_id=" + request.optString("application_id") + "&auth_key=" + request.optString("auth_key")
                + "&nonce=" + request.optString("nonce") + "&timestamp=" + request.optString("timestamp")
                + "&user[login]=" + login + "&user[password]=" + password;
        String expected = hex(digest("HmacSHA1", backend.sdk.authSecret.getBytes(StandardCharsets.UTF_8), toSign));
        // The app and signature checks run first, so a request with a bad signature and a bad
        // password gets 422, not 401.
        if (!backend.sdk.appId.equals(request.optString("application_id"))
                || !backend.sdk.authKey.equals(request.optString("auth_key"))
                || !expected.equals(request.optString("signature"))) {
            reply.put("errors", new JSONArray().put("Unexpected signature"));
            return 422;
        }
        Backend.User found = backend.checkPassword(login, password);
        if (found == null) {
            reply.put("errors", new JSONArray().put("Unauthorized"));
            return 401;
        }
        Backend.Session session = backend.createSession(found.id, request.optString("nonce"));
        // The nonce is stored as text and must be numeric here, or parseLong throws and handle
        // replies 400.
        reply.put("session", new JSONObject()
                .put("id", session.id)
                .put("application_id", Integer.parseInt(backend.sdk.appId))
                .put("user_id", session.userId)
                .put("token", session.token)
                .put("nonce", Long.parseLong(session.nonce))
                .put("ts", session.ts)
                .put("created_at", Backend.formatDate(session.createdAt))
                .put("updated_at", Backend.formatDate(session.createdAt)));
        return 201;
    }

    // ---- /rest/mobile/...

    private JSONObject mobile(String name, Map<String, Object> p) throws JSONException {
        // The caller is looked up three ways, in turn: the login value as a login, the same value
        // as a bound device id, then `_deviceID` as a device id. The first match wins and the
        // caller stays null when none matches.
        Backend.User caller = backend.userByLogin(text(p, "login"));
        if (caller == null) {
            caller = backend.userByDevice(text(p, "login"));
        }
        if (caller == null) {
            caller = backend.userByDevice(text(p, "_deviceID"));
        }
        if (caller != null && p.containsKey("pin")) {
            // Any request naming a known caller with a pin field records that pin, whichever
            // method it calls and whether or not that method then succeeds.
            caller.pin = text(p, "pin");
        }
        // These methods need no resolved caller; each either takes its own credentials or ids from
        // the parameters or needs none.
        switch (name) {
            case "init2":
                return ok(backend.sdk.toJson());
            case "getMobileInfo":
                // Device sign-up: the account bound to `_deviceID` is returned, created on first
                // use, and its password is in the reply because own is true.
                return ok(userJson(backend.signUpDevice(text(p, "_deviceID")), true));
            case "login": {
                Backend.User user = backend.checkPassword(text(p, "login"), text(p, "password"));
                // Checks the credentials in the request itself, independent of the resolved
                // caller.
                return user == null ? fail("login failed") : ok(userJson(user, true));
            }
            case "saveUser":
                return saveUser(caller, p);
            case "queryDeviceIDByLogin": {
                Backend.User user = backend.userByLogin(text(p, "login"));
                return user == null ? fail("user not found") : ok(new JSONObject().put("deviceID", user.deviceId));
            }
            case "findContact":
                return ok(usersJson(backend.findUsers(text(p, "q"))));
            case "mapContact": {
                List<Backend.User> found = new ArrayList<>();
                // With fields=remoteID the items are numeric user ids; otherwise they are logins.
                // Unknown or non-numeric items are dropped, so for q="1001, x" with remoteID at
                // most user 1001 comes back.
                for (String item : text(p, "q").split(",")) {
                    Backend.User user = "remoteID".equals(text(p, "fields"))
                            ? (item.trim().matches("\\d+") ? backend.user(Integer.parseInt(item.trim())) : null)
                            : backend.userByLogin(item.trim());
                    if (user != null) {
                        found.add(user);
                    }
                }
                return ok(usersJson(found));
            }
            case "getAction": {
                JSONArray list = new JSONArray();
                // Actions are matched on the userid text exactly as it was queued.
                for (Backend.Action action : backend.actionsFor(text(p, "userid"))) {
                    list.put(new JSONObject().put("actionID", action.id).put("userID", action.userId).put("action", action.content));
                }
                return ok(list);
            }
            case "addAction":
                return ok(new JSONObject().put("actionID", backend.queueAction(text(p, "userid"), text(p, "action")).id));
            case "deleteAction": {
                // actionID is a JSON array given as text; text that is not a JSON array throws and
                // gives a 400.
                JSONArray ids = new JSONArray(text(p, "actionID"));
                List<String> list = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    list.add(ids.getString(i));
                }
                return ok(new JSONObject().put("deleted", backend.deleteActions(text(p, "userid"), list)));
            }
            case "getData":
            case "setData": {
                // The userid must be all digits and must name the caller itself; the identity
                // compare works because Backend keeps one User object per id.
                Backend.User owner = text(p, "userid").matches("\\d+") ? backend.user(Integer.parseInt(text(p, "userid"))) : null;
                if (owner == null || owner != caller) {
                    return fail("not your data");
                }
                if (name.equals("setData")) {
                    // setData replaces the whole object stored for that type, and the reply then
                    // reads it back; getData for a type never set returns an empty object.
                    owner.data.put(text(p, "type"), new JSONObject(text(p, "data")));
                }
                JSONObject data = owner.data.get(text(p, "type"));
                return ok(data == null ? new JSONObject() : data);
            }
            case "notify": {
                // json is an array of {id, notify} items. Each is queued in the Backend and then
                // handed to CloudMessaging, whose result is ignored, so a push stays queued
                // whether or not it reached a device.
                JSONArray items = new JSONArray(text(p, "json"));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    Backend.Push push = backend.push(Integer.parseInt(item.getString("id")), item.getJSONObject("notify"));
                    Backend.User recipient = backend.user(push.recipientId);
                    if (recipient != null) {
                        // as the real server hands it to the cloud messaging service, for the recipient's token
                        stand_in.fcm.CloudMessaging.send(recipient.appToken, push.payload);
                    }
                }
                // "sent" counts the items given, not the pushes delivered; an item that fails to
                // parse throws and gives a 400, while the items before it stay queued.
                return ok(new JSONObject().put("sent", items.length()));
            }
            case "webpreview": {
                // Only URLs put into Backend.previews beforehand have a preview.
                JSONObject preview = backend.previews.get(text(p, "url"));
                return preview == null ? fail("no preview") : ok(preview);
            }
            default:
                break;
        }
        // Everything below acts on the caller's own account, so it needs a resolved caller.
        if (caller == null) {
            return fail("unknown user");
        }
        switch (name) {
            case "getWebview":
                return ok(new JSONObject().put("appUrl", backend.sdk.appUrl).put("chatMenu", backend.sdk.chatMenu));
            case "unbundle":
                // Clearing the binding means userByDevice no longer finds this user by that
                // device.
                caller.deviceId = "";
                return ok(userJson(caller, true));
            case "wrongPassword":
                // A count that is not a number throws and gives a 400.
                caller.wrongPasswordCount = Integer.parseInt(text(p, "count"));
                return ok(new JSONObject().put("count", caller.wrongPasswordCount));
            case "qrcode_login":
                return backend.confirmQrLogin(text(p, "token"), caller.id) ? ok(new JSONObject()) : fail("unknown token");
            case "egmDestroy":
                // Only the user's data, queued actions and pushes go; the account and its dialogs
                // stay.
                backend.destroyUserData(caller);
                return ok(new JSONObject());
            case "retrieveDialogs": {
                JSONArray list = new JSONArray();
                for (Backend.Dialog dialog : backend.dialogsOf(caller.id)) {
                    // The caller's id is passed so each dialog's unread count is taken from the
                    // caller's side.
                    list.put(dialogJson(dialog, caller.id));
                }
                return ok(list);
            }
            case "createMessage":
                return createMessage(caller, p);
            case "retrieveMessages": {
                Backend.Dialog dialog = backend.dialog(text(p, "chat_dialog_id"));
                if (dialog == null || !dialog.occupants.contains(caller.id)) {
                    return fail("no such dialog");
                }
                // An empty date_sent_gte means no lower bound (0). For page=3 and limit=20 the
                // skip is 40, giving the 41st to 60th matching messages; pages below 1 are treated
                // as 1.
                String since = text(p, "date_sent_gte");
                int limit = p.containsKey("limit") ? Integer.parseInt(text(p, "limit")) : 100;
                int page = p.containsKey("page") ? Math.max(1, Integer.parseInt(text(p, "page"))) : 1;
                JSONArray list = new JSONArray();
                for (Backend.Message message : backend.messages(dialog.id, since.isEmpty() ? 0 : Long.parseLong(since), (page - 1) * limit, limit)) {
                    list.put(messageJson(message));
                }
                return ok(list);
            }
            default:
                return fail("unknown method " + name);
        }
    }

    private JSONObject saveUser(Backend.User caller, Map<String, Object> p) throws JSONException {
        // A push-token or sound update changes only the resolved caller; when both keys are
        // present, only appToken is applied.
        if (p.containsKey("appToken") || p.containsKey("_notify_sound")) {
            if (caller == null) {
                return fail("unknown user");
            }
            if (p.containsKey("appToken")) {
                caller.appToken = text(p, "appToken");
            } else {
                // Only "1" turns sound on; any other value, including an empty one, turns it off.
                caller.notifySound = "1".equals(text(p, "_notify_sound"));
            }
            return ok(userJson(caller, true));
        }
        // replace=1 renames the account named by the login in the request, after checking its
        // password, not the resolved caller.
        if ("1".equals(text(p, "replace"))) {
            Backend.User user = backend.checkPassword(text(p, "login"), text(p, "password"));
            if (user == null) {
                return fail("wrong password");
            }
            user.fullName = text(p, "full_name");
            user.updatedAt = new java.util.Date();
            return ok(userJson(user, true));
        }
        // Otherwise this is a registration. Checking here keeps an empty or taken login from
        // reaching createUser, which would throw and give a 400 instead of a fail envelope.
        if (text(p, "login").isEmpty() || text(p, "password").isEmpty() || backend.userByLogin(text(p, "login")) != null) {
            return fail("login taken or empty");
        }
        Backend.User user = backend.createUser(text(p, "login"), text(p, "password"), text(p, "full_name"));
        user.email = text(p, "email");
        return ok(userJson(user, true));
    }

    private JSONObject createMessage(Backend.User caller, Map<String, Object> p) throws JSONException {
        Backend.Dialog dialog = backend.dialog(text(p, "chat_dialog_id"));
        // Reached only after mobile has resolved a caller, so caller is not null here.
        if (dialog == null || !dialog.occupants.contains(caller.id)) {
            return fail("no such dialog");
        }
        // The MIME decoder tolerates line breaks in the base64 text; text that is not base64
        // throws IllegalArgumentException, which becomes a 400.
        String body = new String(Base64.getMimeDecoder().decode(text(p, "message")), StandardCharsets.UTF_8);
        Backend.Message message = backend.addMessage(dialog.id, caller.id, body, text(p, "extension_type"), text(p, "uuid"));
        if (p.containsKey("extension_media_data")) {
            message.mediaData = text(p, "extension_media_data");
        }
        if (p.containsKey("custom")) {
            message.custom = text(p, "custom");
        }
        // A file part is kept as a blob, and the attachment id is the blob id.
        if (p.get("file") instanceof Part) {
            Part file = (Part) p.get("file");
            message.blobId = backend.addBlob(file.fileName, file.contentType, file.content).id;
            // the reply names the upload under media_data, where the sender's app links its attachment
            if (message.mediaData == null) {
                message.mediaData = new JSONObject().put("uuid", message.blobId).put("url", QuickbloxBackend.get().blobUrl(message.blobId)).toString();
            }
        }
        return ok(messageJson(message));
    }

    // ---- JSON shapes the app's models read

    private static JSONObject ok(Object data) throws JSONException {
        // The success envelope the app reads: status true, an empty msg and the payload under
        // data.
        return new JSONObject().put("status", true).put("msg", "").put("data", data);
    }

    /**
     * Putting a boolean and a string cannot fail, so the checked JSONException is turned into an
     * unchecked one to let callers outside a throws clause use it.
     */
    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("status", false).put("msg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** APIUser's keys; the password only for the user's own account. */
    static JSONObject userJson(Backend.User user, boolean own) throws JSONException {
        JSONObject json = new JSONObject()
                .put("remoteID", String.valueOf(user.id))
                .put("login", user.login)
                .put("full_name", user.fullName)
                .put("alias", user.alias)
                .put("email", user.email)
                .put("_notify_sound", user.notifySound ? 1 : 0)
                .put("_created_at", Backend.formatDate(user.createdAt))
                .put("_updated_at", Backend.formatDate(user.updatedAt));
        // Only replies about the account that is asking pass own as true; usersJson passes false,
        // so other users' passwords and devices stay out.
        if (own) {
            json.put("remotePW", user.password).put("deviceID", user.deviceId);
        }
        return json;
    }

    /** Users' shape: {"user": [{"user": {...}, "display": name}]}. */
    private static JSONObject usersJson(List<Backend.User> users) throws JSONException {
        JSONArray list = new JSONArray();
        for (Backend.User user : users) {
            list.put(new JSONObject().put("user", userJson(user, false)).put("display", user.fullName));
        }
        return new JSONObject().put("user", list);
    }

    /** QBChatDialogs' keys. */
    static JSONObject dialogJson(Backend.Dialog dialog, int viewerId) throws JSONException {
        JSONObject json = new JSONObject()
                .put("_id", dialog.id)
                .put("type", dialog.type)
                .put("name", dialog.name == null ? "" : dialog.name)
                .put("photo", dialog.photo == null ? "" : dialog.photo)
                .put("user_id", dialog.ownerId)
                .put("occupants_ids", new JSONArray(dialog.occupants))
                .put("created_at", Backend.formatDate(dialog.createdAt))
                .put("updated_at", Backend.formatDate(dialog.updatedAt));
        // The sender is put in readIds when a message is added, so a viewer's own messages never
        // count. With 3 messages, one sent by the viewer and none of the others read, the count is
        // 2.
        int unread = 0;
        for (Backend.Message message : dialog.messages) {
            if (!message.readIds.contains(viewerId)) {
                unread++;
            }
        }
        json.put("unread_messages_count", unread);
        // The last_message fields are set only when the dialog has messages.
        if (!dialog.messages.isEmpty()) {
            Backend.Message last = dialog.messages.get(dialog.messages.size() - 1);
            json.put("last_message", last.body).put("last_message_date_sent", last.dateSent).put("last_message_user_id", last.senderId);
        }
        return json;
    }

    /** QBChatMessages' keys. */
    static JSONObject messageJson(Backend.Message message) throws JSONException {
        JSONObject json = new JSONObject()
                .put("_id", message.id)
                .put("chat_dialog_id", message.dialogId)
                .put("message", message.body)
                .put("sender_id", message.senderId)
                .put("recipient_id", message.recipientId)
                .put("date_sent", message.dateSent)
                .put("type", message.type)
                .put("uuid", message.uuid)
                .put("read_ids", new JSONArray(message.readIds))
                .put("delivered_ids", new JSONArray(message.deliveredIds))
                .put("created_at", Backend.formatDate(message.createdAt))
                .put("updated_at", Backend.formatDate(message.createdAt));
        if (message.mediaData != null) {
            json.put("media_data", message.mediaData);
        }
        if (message.custom != null) {
            // custom must hold JSON object text or this throws; only its resource_path is lifted
            // into the reply.
            JSONObject custom = new JSONObject(message.custom);
            if (custom.has("resource_path")) {
                json.put("resource_path", custom.getString("resource_path"));
            }
        }
        // The attachment entry takes the message's own type and points at the stored blob.
        if (message.blobId != null) {
            json.put("attachments", new JSONArray().put(new JSONObject().put("type", message.type).put("id", message.blobId)));
        }
        return json;
    }

    // ---- request bodies

    /** One file part of a multipart body. */
    static class Part {
        String fileName;
        String contentType;
        byte[] content;
    }

    /** Form or multipart fields: text values as String, files as Part. */
    private static Map<String, Object> parseBody(HttpExchange exchange, byte[] body) throws IOException {
        // A TreeMap keeps keys sorted; a key given twice keeps its later value.
        Map<String, Object> params = new TreeMap<>();
        // A missing header becomes the text "null", so that request is parsed as a form.
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            // ISO-8859-1 maps each byte to one char and back, so file bytes survive the string
            // splitting; text fields are decoded again as UTF-8 below.
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String chunk : all.split(java.util.regex.Pattern.quote(boundary))) {
                int split = chunk.indexOf("\r\n\r\n");
                // The preamble and the closing "--" chunk hold no blank line between head and
                // content, so they are skipped.
                if (split < 0) {
                    continue;
                }
                String head = chunk.substring(0, split);
                // The CRLF that comes before the next boundary is cut off. In the chunk
                // "\r\nContent-Disposition: form-data; name=\"pin\"\r\n\r\n1234\r\n" the content
                // is "1234".
                String content = chunk.substring(split + 4, chunk.length() - (chunk.endsWith("\r\n") ? 2 : 0));
                String name = attribute(head, "name");
                String fileName = attribute(head, "filename");
                if (fileName != null) {
                    Part part = new Part();
                    part.fileName = fileName;
                    part.content = content.getBytes(StandardCharsets.ISO_8859_1);
                    for (String line : head.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) {
                            // 13 is the length of "content-type:", so the rest of the line is the
                            // type.
                            part.contentType = line.substring(13).trim();
                        }
                    }
                    params.put(name, part);
                } else if (name != null) {
                    params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            // A pair without '=' gets an empty value, and URLDecoder turns '+' into a space.
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String attribute(String head, String name) {
        // A preceding ';' or space is required so that asking for name does not match inside
        // filename="...". Only quoted values are found, and null means the attribute is absent.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String text(Map<String, Object> params, String key) {
        Object value = params.get(key);
        // Missing keys and file parts both read as an empty string, so callers test isEmpty and
        // never see null.
        return value instanceof String ? (String) value : "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream; with a non-empty buffer it does not return 0,
        // so the loop stops only at the end.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
