// Part of the QuickBlox stand-in (not an SDK class): the in-process QuickBlox server. Its users and its
// application are the company server stand-in's (stand_in.server.Backend); it keeps dialogs and their
// history, rosters and presence, privacy lists, blobs (served over http from a loopback server) and push
// subscriptions, and delivers chat and system messages to the listeners of the other logged-in client
// contexts. Every request and every listener call is answered on one ordered dispatcher thread, never
// from inside the call.
package com.quickblox.backend;

import android.os.Bundle;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.JIDHelper;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.listeners.QBRosterListener;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogCustomData;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.model.QBPresence;
import com.quickblox.chat.model.QBPrivacyList;
import com.quickblox.chat.model.QBPrivacyListItem;
import com.quickblox.chat.model.QBRosterEntry;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.server.Performer;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.model.QBUser;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.json.JSONException;
import org.json.JSONObject;

import stand_in.server.Backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class QuickbloxBackend {
    private static final QuickbloxBackend INSTANCE = new QuickbloxBackend();

    public static QuickbloxBackend get() {
        return INSTANCE;
    }

    /** A request body, run on the dispatcher thread for the client context that made it. */
    public interface Request<T> {
        T run(QBClient client, Bundle params) throws QBResponseException;
    }

    /** What QuickBlox keeps of a user beyond the company server's record. */
    private static final class UserExtras {
        Integer fileId;
        StringifyArrayList<String> tags = new StringifyArrayList<>();
    }

    private static final class RosterItem {
        RosterPacket.ItemType type = RosterPacket.ItemType.none;
        boolean pending;
    }

    private static final class Blob {
        int id;
        String uid;
        String name;
        String contentType;
        boolean isPublic;
        byte[] data;
        Date createdAt;
    }

    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "quickblox-dispatcher");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger nextId = new AtomicInteger(1000);
    private final AtomicLong objectCounter = new AtomicLong();

    private Backend server;
    private final Map<Integer, UserExtras> userExtras = new HashMap<>();
    private final Map<Integer, QBChatService> online = new HashMap<>();
    private final Map<String, QBChatDialog> dialogs = new LinkedHashMap<>();
    private final Map<String, List<QBChatMessage>> history = new HashMap<>();
    private final Map<Integer, Map<Integer, RosterItem>> rosters = new HashMap<>();
    private final Map<Integer, Set<Integer>> subscriptionRequests = new HashMap<>();
    private final Map<Integer, Map<String, QBPrivacyList>> privacyLists = new HashMap<>();
    private final Map<Integer, String> activePrivacyList = new HashMap<>();
    private final Map<Integer, Blob> blobs = new HashMap<>();
    private final Map<Integer, List<QBSubscription>> subscriptions = new HashMap<>();
    private final Map<Integer, List<String>> pushes = new HashMap<>();
    private HttpServer httpServer;

    private QuickbloxBackend() {
    }

    // ---- dispatching -----------------------------------------------------------------------

    public <T> Performer<T> request(Request<T> body) {
        // The callback runs on the dispatcher thread after the request has run there; the Android
        // SDK delivers async results on the main thread.
        return callback -> {
            QBClient client = QBClient.current();
            dispatch(client, () -> {
                Bundle params = new Bundle();
                T result;
                try {
                    synchronized (this) {
                        result = body.run(client, params);
                    }
                } catch (QBResponseException e) {
                    if (callback != null) callback.onError(e);
                    return;
                }
                if (callback != null) callback.onSuccess(result, params);
            });
        };
    }

    /** Runs work later on the dispatcher thread, with client as the current context. */
    public void dispatch(QBClient client, Runnable work) {
        dispatcher.execute(() -> {
            try {
                client.run(work);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    private static QBResponseException error(int status, String message) {
        return new QBResponseException(status, message);
    }

    private int session(QBClient client) throws QBResponseException {
        Integer userId = client.getSessionUserId();
        if (userId == null) throw error(401, "Token is required");
        return userId;
    }

    private String newObjectId() {
        long seconds = System.currentTimeMillis() / 1000;
        return String.format(Locale.US, "%08x%016x", seconds, objectCounter.incrementAndGet());
    }

    // ---- applications and users ------------------------------------------------------------

    /**
     * Shares the company server's state: its users are QuickBlox's users, its SDK parameters the application.
     * What QuickBlox kept for the users of a previous server is dropped.
     */
    public synchronized void useServer(Backend server) {
        this.server = server;
        for (Map<?, ?> state : Arrays.asList(userExtras, online, dialogs, history, rosters, subscriptionRequests,
                privacyLists, activePrivacyList, blobs, subscriptions, pushes)) {
            state.clear();
        }
    }

    /** The company server's state in use (a fresh one until useServer is called). */
    public synchronized Backend server() {
        if (server == null) server = new Backend();
        return server;
    }

    private UserExtras extras(int userId) {
        return userExtras.computeIfAbsent(userId, k -> new UserExtras());
    }

    private QBUser toUser(Backend.User record) {
        QBUser user = new QBUser();
        user.setId(record.id);
        user.setLogin(record.login);
        user.setFullName(record.fullName);
        user.setFileId(extras(record.id).fileId);
        user.setTags(new StringifyArrayList<>(extras(record.id).tags));
        return user;
    }

    /** The SDK settings must carry the application init2 hands out (appId, authKey, authSecret). */
    private void checkApplication(QBClient client) throws QBResponseException {
        com.quickblox.auth.session.QBSettings settings = client.singleton(
                com.quickblox.auth.session.QBSettings.class, com.quickblox.auth.session.QBSettings::new);
        Backend.SdkParameters app = server().sdk;
        if (!app.appId.equals(settings.getApplicationId()) || !app.authKey.equals(settings.getAuthorizationKey())
                || !app.authSecret.equals(settings.getAuthorizationSecret())) {
            throw error(422, "Unexpected signature");
        }
    }

    public QBUser signIn(QBClient client, String login, String password) throws QBResponseException {
        checkApplication(client);
        Backend.User record = server().checkPassword(login, password);
        if (record == null) throw error(401, "Unauthorized");
        client.setSessionUserId(record.id);
        return toUser(record);
    }

    public QBUser user(QBClient client, int id) throws QBResponseException {
        session(client);
        Backend.User record = server().user(id);
        if (record == null) throw error(404, "Entity you are looking for was not found.");
        return toUser(record);
    }

    public ArrayList<QBUser> users(QBClient client, Collection<Integer> ids) throws QBResponseException {
        session(client);
        ArrayList<QBUser> result = new ArrayList<>();
        for (Integer id : ids) {
            Backend.User record = server().user(id);
            if (record != null) result.add(toUser(record));
        }
        return result;
    }

    public QBUser updateUser(QBClient client, QBUser user) throws QBResponseException {
        int me = session(client);
        if (user.getId() != null && user.getId() != me) throw error(403, "You don't have appropriate permissions to perform this operation");
        Backend.User record = server().user(me);
        if (user.getFullName() != null) record.fullName = user.getFullName();
        if (user.getFileId() != null) extras(me).fileId = user.getFileId();
        if (user.getTags() != null) extras(me).tags = new StringifyArrayList<>(user.getTags());
        return toUser(record);
    }

    // ---- chat connection and presence ------------------------------------------------------

    /** Signs a chat service in; called on the dispatcher thread. */
    public synchronized void chatLogin(QBChatService service, QBUser user) throws QBResponseException {
        if (service.isLoggedIn()) throw error(422, "You have already logged in chat");
        Backend.User record = user.getId() == null ? null : server().user(user.getId());
        if (record == null || user.getPassword() == null || !record.password.equals(user.getPassword())) {
            throw error(401, "Not authorized");
        }
        online.put(record.id, service);
        sendPresence(record.id, QBPresence.Type.online);
        Set<Integer> requests = subscriptionRequests.get(record.id);
        if (requests != null) {
            for (Integer from : requests) notifySubscriptionRequest(record.id, from);
        }
    }

    public synchronized void chatLogout(QBChatService service, int userId) {
        if (online.get(userId) == service) {
            online.remove(userId);
            sendPresence(userId, QBPresence.Type.offline);
        }
    }

    /** The chat connection a user is logged in with, or null (WebRTC signals go to it). */
    public synchronized QBChatService onlineService(int userId) {
        return online.get(userId);
    }

    private void sendPresence(int userId, QBPresence.Type type) {
        for (Map.Entry<Integer, Map<Integer, RosterItem>> roster : rosters.entrySet()) {
            RosterItem item = roster.getValue().get(userId);
            if (item == null) continue;
            if (item.type != RosterPacket.ItemType.both && item.type != RosterPacket.ItemType.to) continue;
            QBPresence presence = new QBPresence(userId, type, null);
            forRoster(roster.getKey(), listener -> listener.presenceChanged(presence));
        }
    }

    private interface RosterEvent {
        void fire(QBRosterListener listener);
    }

    private void forRoster(int owner, RosterEvent event) {
        QBChatService service = online.get(owner);
        QBRoster roster = service == null ? null : service.currentRoster();
        if (roster == null) return;
        for (QBRosterListener listener : roster.listeners()) {
            dispatch(service.client(), () -> event.fire(listener));
        }
    }

    // ---- dialogs and messages --------------------------------------------------------------

    public static QBChatDialog copy(QBChatDialog source) {
        QBChatDialog dialog = new QBChatDialog();
        dialog.setDialogId(source.getDialogId());
        dialog.setRoomJid(source.getRoomJid());
        dialog.setName(source.getName());
        dialog.setUserId(source.getUserId());
        dialog.setType(source.getType());
        dialog.setOccupantsIds(source.getOccupants());
        dialog.setCreatedAt(source.getCreatedAt());
        dialog.setUpdatedAt(source.getUpdatedAt());
        dialog.setPhoto(source.getPhoto());
        if (source.getCustomData() != null) {
            QBDialogCustomData data = new QBDialogCustomData(source.getCustomData().getClassName());
            data.getFields().putAll(source.getCustomData().getFields());
            dialog.setCustomData(data);
        }
        dialog.setLastMessage(source.getLastMessage());
        dialog.setLastMessageDateSent(source.getLastMessageDateSent());
        dialog.setLastMessageUserId(source.getLastMessageUserId());
        dialog.setUnreadMessageCount(source.getUnreadMessageCount());
        return dialog;
    }

    public static QBChatMessage copy(QBChatMessage source) {
        QBChatMessage message = new QBChatMessage();
        message.setId(source.getId());
        message.setBody(source.getBody());
        message.setDialogId(source.getDialogId());
        message.setSenderId(source.getSenderId());
        message.setRecipientId(source.getRecipientId());
        message.setDateSent(source.getDateSent());
        message.setReadIds(new ArrayList<>(source.getReadIds()));
        message.setDeliveredIds(new ArrayList<>(source.getDeliveredIds()));
        message.setSaveToHistory(source.isSaveToHistory());
        for (Map.Entry<String, Object> property : source.getProperties().entrySet()) {
            message.setProperty(property.getKey(), property.getValue() == null ? null : property.getValue().toString());
        }
        for (QBAttachment attachment : source.getAttachments()) {
            QBAttachment a = new QBAttachment(attachment.getType());
            a.setId(attachment.getId());
            message.addAttachment(a);
        }
        return message;
    }

    private QBChatDialog forUser(QBChatDialog stored, int me) {
        QBChatDialog dialog = copy(stored);
        int unread = 0;
        for (QBChatMessage message : history.getOrDefault(stored.getDialogId(), Collections.emptyList())) {
            if (message.getSenderId() != me && !message.getReadIds().contains(me)) unread++;
        }
        dialog.setUnreadMessageCount(unread);
        return dialog;
    }

    private QBChatDialog occupied(String dialogId, int me) throws QBResponseException {
        QBChatDialog dialog = dialogs.get(dialogId);
        if (dialog == null) throw error(404, "Entity you are looking for was not found.");
        if (!dialog.getOccupants().contains(me)) throw error(403, "You don't have appropriate permissions to perform this operation");
        return dialog;
    }

    public QBChatDialog createDialog(QBClient client, QBChatDialog request) throws QBResponseException {
        int me = session(client);
        List<Integer> occupants = new ArrayList<>(request.getOccupants());
        if (!occupants.contains(me)) occupants.add(0, me);
        if (request.getType() == QBDialogType.PRIVATE) {
            if (occupants.size() != 2) throw error(422, "Occupants_ids must contain two users for a private dialog");
            for (QBChatDialog dialog : dialogs.values()) {
                if (dialog.getType() == QBDialogType.PRIVATE && new HashSet<>(dialog.getOccupants()).equals(new HashSet<>(occupants))) {
                    return forUser(dialog, me);
                }
            }
        }
        QBChatDialog dialog = copy(request);
        // the company server's retrieveDialogs/retrieveMessages/createMessage serve the same dialogs, under the same id
        dialog.setDialogId(server().createDialog(request.getType() == null ? QBDialogType.PRIVATE.getCode() : request.getType().getCode(),
                request.getName(), me, occupants).id);
        String appId = client.singleton(com.quickblox.auth.session.QBSettings.class,
                com.quickblox.auth.session.QBSettings::new).getApplicationId();
        dialog.setRoomJid(appId + "_" + dialog.getDialogId() + "@muc.chat.quickblox.com");
        dialog.setUserId(me);
        dialog.setOccupantsIds(occupants);
        Date now = new Date();
        dialog.setCreatedAt(now);
        dialog.setUpdatedAt(now);
        dialogs.put(dialog.getDialogId(), dialog);
        history.put(dialog.getDialogId(), new ArrayList<>());
        return forUser(dialog, me);
    }

    public ArrayList<QBChatDialog> dialogs(QBClient client, QBDialogType type, int limit, int skip) throws QBResponseException {
        int me = session(client);
        List<QBChatDialog> mine = new ArrayList<>();
        for (QBChatDialog dialog : dialogs.values()) {
            if (dialog.getOccupants().contains(me) && (type == null || dialog.getType() == type)) mine.add(dialog);
        }
        mine.sort(Comparator.comparingLong((QBChatDialog d) -> Math.max(d.getLastMessageDateSent(), d.getUpdatedAt().getTime() / 1000)).reversed());
        ArrayList<QBChatDialog> result = new ArrayList<>();
        for (int i = skip; i < mine.size() && result.size() < limit; i++) result.add(forUser(mine.get(i), me));
        return result;
    }

    public Integer dialogsCount(QBClient client) throws QBResponseException {
        return dialogs(client, null, Integer.MAX_VALUE, 0).size();
    }

    public QBChatDialog dialog(QBClient client, String dialogId) throws QBResponseException {
        int me = session(client);
        return forUser(occupied(dialogId, me), me);
    }

    public QBChatDialog updateDialog(QBClient client, QBChatDialog changes, int[] add, int[] remove) throws QBResponseException {
        int me = session(client);
        QBChatDialog dialog = occupied(changes.getDialogId(), me);
        if (changes.getName() != null) dialog.setName(changes.getName());
        if (changes.getPhoto() != null) dialog.setPhoto(changes.getPhoto());
        if (changes.getCustomData() != null) dialog.setCustomData(copy(changes).getCustomData());
        List<Integer> occupants = new ArrayList<>(dialog.getOccupants());
        if (add != null) for (int id : add) if (!occupants.contains(id)) occupants.add(id);
        if (remove != null) for (int id : remove) occupants.remove(Integer.valueOf(id));
        dialog.setOccupantsIds(occupants);
        serverOccupants(dialog.getDialogId(), occupants);
        dialog.setUpdatedAt(new Date());
        return forUser(dialog, me);
    }

    /** The company server serves the same dialog: it keeps the same occupants. */
    private void serverOccupants(String dialogId, List<Integer> occupants) {
        stand_in.server.Backend server = server();
        synchronized (server) {
            stand_in.server.Backend.Dialog shared = server.dialog(dialogId);
            if (shared != null) {
                shared.occupants = new ArrayList<>(occupants);
            }
        }
    }

    public ArrayList<String> deleteDialogs(QBClient client, Collection<String> ids, boolean force) throws QBResponseException {
        int me = session(client);
        ArrayList<String> deleted = new ArrayList<>();
        for (String id : ids) {
            QBChatDialog dialog = dialogs.get(id);
            if (dialog == null || !dialog.getOccupants().contains(me)) continue;
            if (force && dialog.getUserId() != me) throw error(403, "You don't have appropriate permissions to perform this operation");
            List<Integer> occupants = new ArrayList<>(dialog.getOccupants());
            occupants.remove(Integer.valueOf(me));
            dialog.setOccupantsIds(occupants);
            serverOccupants(id, occupants);
            if (force || occupants.isEmpty()) {
                dialogs.remove(id);
                history.remove(id);
            }
            deleted.add(id);
        }
        return deleted;
    }

    public ArrayList<QBChatMessage> messages(QBClient client, String dialogId, boolean markAsRead, int limit, int skip,
                                             String sortAsc, String greaterField, long greaterValue) throws QBResponseException {
        int me = session(client);
        occupied(dialogId, me);
        List<QBChatMessage> all = new ArrayList<>(history.get(dialogId));
        if (greaterField != null) all.removeIf(m -> m.getDateSent() <= greaterValue);
        if (sortAsc == null) Collections.reverse(all);
        ArrayList<QBChatMessage> result = new ArrayList<>();
        for (int i = skip; i < all.size() && result.size() < limit; i++) {
            QBChatMessage message = all.get(i);
            if (markAsRead && !message.getReadIds().contains(me)) message.getReadIds().add(me);
            result.add(copy(message));
        }
        return result;
    }

    public void deleteMessages(QBClient client, Collection<String> ids) throws QBResponseException {
        int me = session(client);
        boolean found = false;
        for (Map.Entry<String, List<QBChatMessage>> dialog : history.entrySet()) {
            if (!dialogs.get(dialog.getKey()).getOccupants().contains(me)) continue;
            found |= dialog.getValue().removeIf(m -> ids.contains(m.getId()));
        }
        if (!found) throw error(404, "Entity you are looking for was not found.");
    }

    public void markRead(QBClient client, String dialogId, Collection<String> ids) throws QBResponseException {
        int me = session(client);
        occupied(dialogId, me);
        for (QBChatMessage message : history.get(dialogId)) {
            if ((ids == null || ids.contains(message.getId())) && !message.getReadIds().contains(me)) {
                message.getReadIds().add(me);
            }
        }
    }

    /** QBChatDialog.sendMessage: stores the message if asked, and delivers it to the other occupants. */
    public void sendDialogMessage(QBChatService service, QBChatDialog target, QBChatMessage message,
                                  QBEntityCallback<Void> callback) {
        QBClient client = service.client();
        dispatch(client, () -> {
            QBResponseException failure = null;
            synchronized (this) {
                QBChatDialog dialog = dialogs.get(target.getDialogId());
                if (!service.isLoggedIn()) {
                    failure = error(401, "Not connected to chat");
                } else if (dialog == null || !dialog.getOccupants().contains(service.getUser().getId())) {
                    failure = error(404, "Dialog not found");
                } else {
                    int me = service.getUser().getId();
                    if (message.getId() == null) message.setId(newObjectId());
                    message.setDialogId(dialog.getDialogId());
                    message.setSenderId(me);
                    if (message.getDateSent() == 0) message.setDateSent(System.currentTimeMillis() / 1000);
                    if (message.isSaveToHistory()) {
                        QBChatMessage stored = copy(message);
                        stored.setReadIds(Collections.singletonList(me));
                        history.get(dialog.getDialogId()).add(stored);
                        dialog.setLastMessage(message.getBody());
                        dialog.setLastMessageDateSent(message.getDateSent());
                        dialog.setLastMessageUserId(me);
                        dialog.setUpdatedAt(new Date());
                    }
                    for (Integer occupant : dialog.getOccupants()) {
                        if (occupant == me && dialog.getType() == QBDialogType.PRIVATE) continue;
                        QBChatService receiver = online.get(occupant);
                        if (receiver == null || blocked(me, occupant)) continue;
                        QBChatMessage delivered = copy(message);
                        for (QBChatDialogMessageListener listener : receiver.getIncomingMessagesManager().listeners()) {
                            dispatch(receiver.client(), () -> listener.processMessage(delivered.getDialogId(), delivered, me));
                        }
                    }
                }
            }
            if (callback == null) return;
            if (failure != null) callback.onError(failure);
            else callback.onSuccess(null, new Bundle());
        });
    }

    /** QBSystemMessagesManager.sendSystemMessage: delivered to the recipient only, not stored. */
    public void sendSystemMessage(QBChatService service, QBChatMessage message, QBEntityCallback<Void> callback) {
        int me = service.getUser().getId();
        QBChatMessage delivered = copy(message);
        delivered.setSenderId(me);
        if (delivered.getId() == null) delivered.setId(newObjectId());
        dispatch(service.client(), () -> {
            synchronized (this) {
                Integer to = delivered.getRecipientId();
                QBChatService receiver = to == null ? null : online.get(to);
                if (receiver != null && !blocked(me, to)) {
                    for (QBSystemMessageListener listener : receiver.getSystemMessagesManager().listeners()) {
                        dispatch(receiver.client(), () -> listener.processMessage(copy(delivered)));
                    }
                }
            }
            if (callback != null) callback.onSuccess(null, new Bundle());
        });
    }

    // ---- roster ----------------------------------------------------------------------------

    private Map<Integer, RosterItem> roster(int owner) {
        return rosters.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    public synchronized Collection<QBRosterEntry> rosterEntries(int owner) {
        List<QBRosterEntry> entries = new ArrayList<>();
        for (Map.Entry<Integer, RosterItem> item : roster(owner).entrySet()) {
            entries.add(toEntry(item.getKey(), item.getValue()));
        }
        return entries;
    }

    public synchronized QBRosterEntry rosterEntry(int owner, int userId) {
        RosterItem item = roster(owner).get(userId);
        return item == null ? null : toEntry(userId, item);
    }

    private static QBRosterEntry toEntry(int userId, RosterItem item) {
        return new QBRosterEntry(userId, item.type, item.pending ? RosterPacket.ItemStatus.subscribe : null);
    }

    private void changed(int owner, int userId, boolean added) {
        List<Integer> ids = Collections.singletonList(userId);
        forRoster(owner, added ? l -> l.entriesAdded(ids) : l -> l.entriesUpdated(ids));
    }

    /** owner asks to see userId's presence (roster subscribe / createEntry). */
    public synchronized void subscribe(int owner, int userId) {
        RosterItem item = roster(owner).get(userId);
        boolean added = item == null;
        if (added) {
            item = new RosterItem();
            roster(owner).put(userId, item);
        }
        if (item.type == RosterPacket.ItemType.both || item.type == RosterPacket.ItemType.to) return;
        item.pending = true;
        changed(owner, userId, added);
        subscriptionRequests.computeIfAbsent(userId, k -> new HashSet<>()).add(owner);
        notifySubscriptionRequest(userId, owner);
    }

    private void notifySubscriptionRequest(int to, int from) {
        QBChatService service = online.get(to);
        QBRoster roster = service == null ? null : service.currentRoster();
        if (roster == null || roster.subscriptionListener() == null) return;
        dispatch(service.client(), () -> roster.subscriptionListener().subscriptionRequested(from));
    }

    /** owner accepts requester's subscription request; in mutual mode both become "both". */
    public synchronized void confirmSubscription(int owner, int requester) {
        Set<Integer> requests = subscriptionRequests.get(owner);
        if (requests == null || !requests.remove(requester)) return;
        for (int[] side : new int[][]{{owner, requester}, {requester, owner}}) {
            RosterItem item = roster(side[0]).get(side[1]);
            boolean added = item == null;
            if (added) {
                item = new RosterItem();
                roster(side[0]).put(side[1], item);
            }
            item.type = RosterPacket.ItemType.both;
            item.pending = false;
            changed(side[0], side[1], added);
        }
        subscriptionRequests.getOrDefault(requester, Collections.emptySet()).remove(owner);
        if (online.containsKey(owner)) sendPresenceTo(requester, owner);
        if (online.containsKey(requester)) sendPresenceTo(owner, requester);
    }

    private void sendPresenceTo(int viewer, int userId) {
        QBPresence presence = new QBPresence(userId, QBPresence.Type.online, null);
        forRoster(viewer, l -> l.presenceChanged(presence));
    }

    /** owner declines requester's subscription request; the requester's pending entry is dropped. */
    public synchronized void reject(int owner, int requester) {
        Set<Integer> requests = subscriptionRequests.get(owner);
        if (requests != null) requests.remove(requester);
        RosterItem item = roster(requester).get(owner);
        if (item == null) return;
        item.pending = false;
        if (item.type == RosterPacket.ItemType.none) {
            roster(requester).remove(owner);
            forRoster(requester, l -> l.entriesDeleted(Collections.singletonList(owner)));
        } else {
            changed(requester, owner, false);
        }
    }

    /** owner stops seeing userId's presence. */
    public synchronized void unsubscribe(int owner, int userId) {
        RosterItem mine = roster(owner).get(userId);
        if (mine != null) {
            mine.pending = false;
            mine.type = mine.type == RosterPacket.ItemType.both ? RosterPacket.ItemType.from : RosterPacket.ItemType.none;
            changed(owner, userId, false);
        }
        RosterItem theirs = roster(userId).get(owner);
        if (theirs != null) {
            theirs.type = theirs.type == RosterPacket.ItemType.both ? RosterPacket.ItemType.to : RosterPacket.ItemType.none;
            changed(userId, owner, false);
        }
    }

    /** Drops the entry on both sides, with every subscription between the two users. */
    public synchronized void removeEntry(int owner, int userId) {
        for (int[] side : new int[][]{{owner, userId}, {userId, owner}}) {
            if (roster(side[0]).remove(side[1]) != null) {
                forRoster(side[0], l -> l.entriesDeleted(Collections.singletonList(side[1])));
            }
            subscriptionRequests.getOrDefault(side[0], Collections.emptySet()).remove(side[1]);
        }
    }

    // ---- privacy lists ---------------------------------------------------------------------

    public synchronized QBPrivacyList privacyList(int owner, String name) {
        QBPrivacyList list = privacyLists.getOrDefault(owner, Collections.emptyMap()).get(name);
        return list == null ? null : new QBPrivacyList(list.getItems(), name);
    }

    public synchronized void setPrivacyList(int owner, QBPrivacyList list) {
        privacyLists.computeIfAbsent(owner, k -> new HashMap<>()).put(list.getName(), new QBPrivacyList(list.getItems(), list.getName()));
    }

    public synchronized void setActivePrivacyList(int owner, String name) {
        if (name == null) activePrivacyList.remove(owner);
        else activePrivacyList.put(owner, name);
    }

    /** Whether a message from sender to recipient is stopped by either side's effective privacy list. */
    public synchronized boolean blocked(int sender, int recipient) {
        return denies(recipient, sender, false) || denies(sender, recipient, true);
    }

    private boolean denies(int owner, int other, boolean onlyMutual) {
        String name = activePrivacyList.get(owner);
        QBPrivacyList list = name == null ? null : privacyLists.getOrDefault(owner, Collections.emptyMap()).get(name);
        if (list == null) return false;
        for (QBPrivacyListItem item : list.getItems()) {
            if (item.isAllow() || (onlyMutual && !item.isMutualBlock())) continue;
            if (JIDHelper.parseUserId(item.getValueForType()) == other) return true;
        }
        return false;
    }

    // ---- content ---------------------------------------------------------------------------

    /** Stores a file's bytes; returns {id, uid}. */
    public String[] upload(QBClient client, File file, boolean isPublic) throws QBResponseException {
        session(client);
        Blob blob = new Blob();
        try {
            blob.data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw error(422, e.getMessage());
        }
        blob.id = nextId.incrementAndGet();
        blob.uid = UUID.randomUUID().toString().replace("-", "");
        blob.name = file.getName();
        String type = URLConnection.guessContentTypeFromName(file.getName());
        blob.contentType = type != null ? type : "application/octet-stream";
        blob.isPublic = isPublic;
        blob.createdAt = new Date();
        blobs.put(blob.id, blob);
        return new String[]{String.valueOf(blob.id), blob.uid};
    }

    private Blob blob(String idOrUid) {
        for (Blob blob : blobs.values()) {
            if (blob.uid.equals(idOrUid) || String.valueOf(blob.id).equals(idOrUid)) return blob;
        }
        // a file the company server took with a message (its createMessage) is served here too: one Backend
        Backend.Blob upload;
        synchronized (server()) {
            upload = server().blobs.get(idOrUid);
        }
        if (upload == null) return null;
        Blob blob = new Blob();
        blob.id = nextId.incrementAndGet();
        blob.uid = upload.id;
        blob.name = upload.name;
        blob.contentType = upload.contentType;
        blob.data = upload.content;
        blob.createdAt = new Date();
        blobs.put(blob.id, blob);
        return blob;
    }

    /** The blob's record, as the REST server writes it: {"blob":{...}}. */
    public byte[] blobRecord(QBClient client, String idOrUid) throws QBResponseException {
        session(client);
        Blob blob = blob(idOrUid);
        if (blob == null) throw error(404, "Entity you are looking for was not found.");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            JSONObject json = new JSONObject()
                    .put("id", blob.id).put("uid", blob.uid).put("public", blob.isPublic)
                    .put("content_type", blob.contentType).put("name", blob.name).put("size", blob.data.length)
                    .put("blob_status", "complete").put("ref_count", 1).put("lifetime", 0)
                    .put("created_at", iso.format(blob.createdAt)).put("updated_at", iso.format(blob.createdAt))
                    .put("set_completed_at", iso.format(blob.createdAt));
            return new JSONObject().put("blob", json).toString().getBytes("UTF-8");
        } catch (JSONException | IOException e) {
            throw error(500, e.getMessage());
        }
    }

    /** The http address of a blob on the loopback file server. */
    public synchronized String blobUrl(String uid) {
        if (httpServer == null) {
            try {
                httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            httpServer.createContext("/blobs/", exchange -> {
                String key = exchange.getRequestURI().getPath().substring("/blobs/".length());
                Blob blob;
                synchronized (this) {
                    blob = blob(key);
                }
                if (blob == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", blob.contentType);
                    exchange.sendResponseHeaders(200, blob.data.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(blob.data);
                    }
                }
                exchange.close();
            });
            httpServer.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "quickblox-files");
                thread.setDaemon(true);
                return thread;
            }));
            httpServer.start();
        }
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/blobs/" + uid;
    }

    // ---- push notifications ----------------------------------------------------------------

    public ArrayList<QBSubscription> subscriptions(QBClient client) throws QBResponseException {
        return new ArrayList<>(subscriptions.getOrDefault(session(client), Collections.emptyList()));
    }

    public ArrayList<QBSubscription> subscribePush(QBClient client, QBSubscription subscription) throws QBResponseException {
        int me = session(client);
        List<QBSubscription> mine = subscriptions.computeIfAbsent(me, k -> new ArrayList<>());
        mine.removeIf(s -> s.getDevice().getId().equals(subscription.getDevice().getId()));
        subscription.setId(nextId.incrementAndGet());
        mine.add(subscription);
        return new ArrayList<>(mine);
    }

    public void deleteSubscription(QBClient client, int id) throws QBResponseException {
        int me = session(client);
        if (!subscriptions.getOrDefault(me, new ArrayList<>()).removeIf(s -> s.getId() == id)) {
            throw error(404, "Entity you are looking for was not found.");
        }
    }

    /** Records an event; its message reaches each target user that has a subscribed device. */
    public QBEvent createEvent(QBClient client, QBEvent event) throws QBResponseException {
        session(client);
        for (Integer userId : event.getUserIds()) {
            if (!subscriptions.getOrDefault(userId, Collections.emptyList()).isEmpty()) {
                // No device receives anything here: the message is only appended to the user's
                // list that pushesFor returns, whereas QuickBlox would send it through the
                // platform push services.
                pushes.computeIfAbsent(userId, k -> new ArrayList<>()).add(event.getMessage());
            }
        }
        return event;
    }

    /** The push messages delivered to a user's subscribed devices so far. */
    public synchronized List<String> pushesFor(int userId) {
        return new ArrayList<>(pushes.getOrDefault(userId, Collections.emptyList()));
    }
}
