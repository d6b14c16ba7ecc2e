/*
 * Wraps one Realm database for the messaging client. It builds the configuration (schema version,
 * migration, compaction, optional encryption and a one-time conversion of an unencrypted
 * default.realm), opens instances through openRealm, and offers reads and writes for rooms,
 * messages, users, attachments, call records and server domains. Most reads open an instance,
 * query it, return copies detached with copyFromRealm and close the instance in finally, so the
 * results outlive it. Writes run either in executeTransaction on the calling thread or in
 * executeTransactionAsync, some after being posted to the private sync.realm HandlerThread, and
 * many report completion through a Task from a TaskCompletionSource. The currentUserId field, read
 * from the stored Me user at startup, decides which messages count as unread when room counts are
 * written back.
 */
package com.tellanix.uim.manager.realm;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.tellanix.uim.App;
import com.tellanix.uim.FeatureFlags;
import com.tellanix.uim.quickblox.QuickbloxManager;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.manager.realm.entities.Attachment;
import com.tellanix.uim.manager.realm.entities.CallRecord;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Newsletter;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.entities.User;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.RealmModule;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmException;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseRealmManager {
    /**
     * Built once in init and used by openRealm and recreateRealm, so every instance this class
     * opens shares its schema, file name and key.
     */
    protected RealmConfiguration realmConfig;
    /**
     * Posts work to realmThread's Looper; it exists only after init has started the thread, which
     * the constructor does before any public method can run.
     */
    private Handler handler;
    /**
     * Id of the stored Me user, or 0 when none is found; countUnreadMessages leaves out messages
     * with this sender id.
     */
    private Long currentUserId = 0L;
    /**
     * When empty, buildConfiguration keeps Realm's default file name; otherwise the file is this
     * name plus ".realm".
     */
    private String realmName;
    /**
     * Created with the object but started only in init, since a HandlerThread can be started once.
     */
    private HandlerThread realmThread = new HandlerThread("sync.realm");

    protected BaseRealmManager(String realmName) {
        this.realmName = realmName;
        // init opens the database and may generate the key or convert a legacy file, so
        // constructing an instance does disk work on the calling thread.
        init();
    }

    // Encryption key derived from the stored secure key, generated on first use
    private byte[] getRealmKey() {
        byte[] key;
        // On first use a 64-byte random key is made, the length Realm requires for encryption, and
        // stored through App before being read back below, so later calls and later launches get
        // the same bytes.
        if (App.shared().getSecureKey() == null) {
            key = new byte[64];
            new SecureRandom().nextBytes(key);
            App.shared().setSecureKey(key);
        }

        key = App.shared().getSecureKey();
        byte[] empty = "".getBytes();
        return ArrayUtils.concatByteArrays(empty, Arrays.copyOfRange(key, 0, key.length), empty);
    }

    private RealmConfiguration createDefaultConfiguration() {
        // Encryption is on exactly when FeatureFlags.pushNotificationsEnabled is true; with it off
        // the file is opened unencrypted and no legacy conversion is tried.
        return buildConfiguration(FeatureFlags.pushNotificationsEnabled);
    }

    private void init() {
        realmThread.start();
        handler = new Handler(realmThread.getLooper());
        // The configuration must exist before the next line, because getUserByType opens the realm
        // through it.
        realmConfig = createDefaultConfiguration();
        // Looks up the Me user twice, opening the realm each time; with no Me user stored, or a
        // RealmError during lookup, the id stays 0.
        currentUserId = getUserByType(FriendStatus.Me) != null ? getUserByType(FriendStatus.Me).getId() : 0L;
    }

    // An unencrypted realm exists from before the secure key was introduced
    private boolean hasLegacyRealm() {
        // Only default.realm in the app files directory counts, whatever realmName is; the null
        // key test makes this true only until getRealmKey first stores a key.
        File file = new File(App.shared().getFilesDir(), "default.realm");
        return file.exists() && App.shared().getSecureKey() == null;
    }

    private synchronized Realm recreateRealm() {
        // Targets the file of the current configuration, so a named realm's own file is the one
        // removed.
        File file = new File(realmConfig.getRealmDirectory(), realmConfig.getRealmFileName());
        try {
            // forceDelete throws IOException when the file is missing or can't be removed; that is
            // ignored and the open below runs either way.
            org.apache.commons.io.FileUtils.forceDelete(file);
        } catch (IOException ignored) {
        }
        // Opening after deletion yields an empty database with the current schema; every stored
        // row is gone.
        return Realm.getInstance(realmConfig);
    }

    public void restoreRooms(Collection<String> roomIds) {
        // An empty collection returns before any realm is opened; a null one throws
        // NullPointerException here.
        if (roomIds.size() == 0) {
            return;
        }

        // This instance only schedules the async transaction and is closed right after; the
        // transaction body works on its own Realm argument on Realm's background thread.
        try (Realm realm = openRealm()) {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<Room> query = realm.where(Room.class);
                    // Only rooms from the list that are flagged deleted are touched, so rooms
                    // never soft-deleted keep their deleteDate.
                    query.in("id", Iterables.toArray(roomIds, String.class));
                    query.equalTo("delete", true);
                    for (Room room : query.findAll()) {
                        room.setDelete(false);
                        // 0 clears the timestamp that deleteRooms wrote.
                        room.setDeleteDate(0L);
                    }
                }
            });
        }
    }

    public RealmResults<Room> getRooms() {
        // Returns live, managed results on an instance this method doesn't close; they are usable
        // only on this thread, and the caller owns that instance, for example releasing it through
        // closeRealm.
        return openRealm().where(Room.class).findAll();
    }

    public RealmResults<User> getUsers() {
        // Live results on an unclosed instance, like getRooms.
        return openRealm().where(User.class).findAll();
    }

    public List<Room> getRoomsByMessageIds(String[] messageIds) {
        Realm realm = openRealm();
        try {
            RealmQuery<Room> query = realm.where(Room.class);
            // Follows the messages link, so a room matches when any of its messages has one of the
            // given external ids.
            query.in("messages.externalID", messageIds);
            // copyFromRealm detaches the rooms together with their linked objects before the
            // finally block closes the realm.
            return realm.copyFromRealm((Iterable<Room>) query.findAll());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * synchronized on this, the same lock recreateRealm and getOrCreateMessage take, so only one
     * thread at a time opens or recreates the file.
     */
    public synchronized Realm openRealm() {
        try {
            return Realm.getInstance(realmConfig);
        } catch (Exception e) {
            // Any exception while opening, for example from a wrong key or from migration, deletes
            // the file and starts empty instead of reaching the caller.
            return recreateRealm();
        }
    }

    public User getCurrentUser() {
        // getUserByType returns null both when no Me user is stored and on RealmError.
        User user = getUserByType(FriendStatus.Me);
        // The fallback runs a second query through getUsersByType; if it also finds no Me user,
        // get(0) throws IndexOutOfBoundsException, so callers need a stored Me user.
        return user != null ? user : getUsersByType(FriendStatus.Me).get(0);
    }

    protected int getUnreadCount() {
        Realm realm = openRealm();
        try {
            RealmQuery<Room> query = realm.where(Room.class);
            query.equalTo("delete", false);
            // Soft-deleted rooms are left out; sum over no rooms gives 0.
            return query.findAll().sum("unreadMessages").intValue();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Task<Room> getOrCreateRoom(String roomId) {
        // Completed from the async transaction's thread; the raw type means the value isn't
        // checked against Room.
        TaskCompletionSource taskSource = new TaskCompletionSource();
        // Posted to the sync.realm thread, so the instance below is opened on that thread's
        // Looper, in order with other posted work.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Realm realm = openRealm();
                try {
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmQuery<Room> query = realm.where(Room.class);
                            query.equalTo("id", roomId);
                            // id is the primary key, so at most one room matches.
                            Room room = query.findFirst();

                            if (room != null) {
                                // Both branches hand the task a detached copy, which stays usable
                                // after the background realm closes.
                                taskSource.setResult(realm.copyFromRealm(room));
                            } else {
                                // Created with the id as primary key; every other field keeps its
                                // default.
                                room = realm.createObject(Room.class, roomId);
                                taskSource.setResult(realm.copyFromRealm(room));
                            }
                        }
                    });
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        });
        // Returned at once; the result arrives after the posted runnable and its async transaction
        // have run.
        return taskSource.getTask();
    }

    public List<Message> getPendingMessages(String roomId) {
        Realm realm = openRealm();
        List<Message> messages = new ArrayList<Message>();
        try {
            User me = getUserByType(FriendStatus.Me);
            // Without a Me user there is no sender to exclude, so an empty list is returned; the
            // finally block still closes the realm.
            if (me == null) {
                return messages;
            }
            RealmQuery<Message> query = realm.where(Message.class);
            query.equalTo("room.id", roomId);
            // Each findAll().where() step narrows the previous results, giving room id, not
            // deleted, not perused and a sender other than Me, all joined by AND.
            query = query.findAll().where();
            query.equalTo("delete", false);
            query = query.findAll().where();
            query.equalTo("perused", false);
            query = query.findAll().where();
            query.notEqualTo("senderID", me.getId());
            // Detached copies, so the list outlives the instance closed below.
            return realm.copyFromRealm((Iterable<Message>) query.findAll());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    private RealmConfiguration buildConfiguration(boolean encrypted) {
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        // Any exception while opening with this configuration, including one raised from
        // AppRealmMigration, reaches openRealm, which then deletes the file.
        builder.schemaVersion(38L);
        builder.migration(new AppRealmMigration());
        // Compact when the file is larger than 2 MB and less than half of it is in use
        builder.compactOnLaunch((totalBytes, availableBytes) -> totalBytes > 2097152L && (double) availableBytes / (double) totalBytes < 0.5);
        // DBModules is the only module, so the schema holds just its listed classes.
        builder.modules(new DBModules(), new Object[0]);
        if (!TextUtils.isEmpty(realmName)) {
            builder.name(String.format("%s.realm", realmName));
        }
        if (encrypted) {
            // Must run before the first getRealmKey call, since that call stores a key and
            // hasLegacyRealm would then report false.
            if (hasLegacyRealm()) {
                // builder.build() has no encryption key yet, so copyRealm opens the plain file and
                // encrypts the copy with the key set on the builder next.
                copyRealm(builder.build(), getRealmKey());
            }
            // The key was stored by the call above, so this second call returns the same bytes.
            builder.encryptionKey(getRealmKey());
        }
        return builder.build();
    }

    public void markMessagesDeleted(String[] externalIds) {
        // Posted to the sync.realm thread; only the delete flag is set, and messages and
        // attachments stay stored.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Realm realm = openRealm();
                try {
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmQuery<Message> query = realm.where(Message.class);
                            // Matches on externalID, not on the id field.
                            query.in("externalID", externalIds);
                            for (Message message : query.findAll()) {
                                message.setDelete(true);
                            }
                        }
                    });
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        });
    }

    public Task<Void> saveApiUsers(Collection<APIUser> apiUsers) {
        TaskCompletionSource taskSource = new TaskCompletionSource();
        // The transaction runs in the background, while Realm delivers onSuccess and onError back
        // on this calling thread.
        Realm realm = openRealm();
        try {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (APIUser apiUser : apiUsers) {
                        // The remote id becomes the stored user's id.
                        Long userId = Long.valueOf(apiUser.getRemoteID());
                        RealmQuery<User> query = realm.where(User.class);
                        query.equalTo("id", userId);
                        User user = query.findFirst();
                        // Users already stored are left untouched, so this never changes an
                        // existing type or name; only unknown ids are added.
                        if (user != null) {
                            continue;
                        }

                        user = new User();
                        user.setId(userId);
                        // New users start as Member, a type getContacts leaves out.
                        user.setType(FriendStatus.Member);
                        user.setName(apiUser.getLogin());
                        user.setDisplayName(apiUser.getFullName());
                        realm.insertOrUpdate(user);
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    taskSource.setResult((Object) null);
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable throwable) {
                    // Only the message is kept; the original throwable is not attached as the
                    // cause.
                    taskSource.setException(new RealmException(throwable.getMessage()));
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return taskSource.getTask();
    }

    public long getDomainUserId(String domain) {
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
            query.equalTo("id", domain);
            ServerDomain serverDomain = query.findFirst();
            // -1 marks a domain that isn't stored.
            return serverDomain != null ? serverDomain.getUserId() : -1L;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Task<User> getOrCreateUser(Integer userId) {
        TaskCompletionSource taskSource = new TaskCompletionSource();
        Realm realm = openRealm();
        try {
            // Synchronous on the caller's thread, so the task is already complete when returned.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<User> query = realm.where(User.class);
                    query.equalTo("id", userId);
                    User user = query.findFirst();
                    if (user != null) {
                        taskSource.setResult(realm.copyFromRealm(user));
                    } else {
                        // Created with userId as primary key; other fields keep their defaults.
                        user = realm.createObject(User.class, userId);
                        taskSource.setResult(realm.copyFromRealm(user));
                    }
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return taskSource.getTask();
    }

    public boolean isDomainActive(String domain) {
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
            query.equalTo("id", domain);
            ServerDomain serverDomain = query.findFirst();
            // A domain that isn't stored reads as inactive.
            return serverDomain != null ? serverDomain.isActive() : false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Room getRoom(String roomId) {
        // Null or empty ids return null without opening the realm.
        if (TextUtils.isEmpty(roomId)) {
            return null;
        }

        Realm realm = openRealm();
        try {
            RealmQuery<Room> query = realm.where(Room.class);
            query.equalTo("id", roomId);
            Room room = query.findFirst();

            return room != null ? realm.copyFromRealm(room) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * synchronized on this, so two threads can't both miss the lookup and insert the same message;
     * openRealm takes the same lock.
     */
    public synchronized Message getOrCreateMessage(String externalId) {
        Realm realm = openRealm();
        try {
            RealmQuery<Message> query = realm.where(Message.class);
            // The id field is matched against externalId, and the new message below is built from
            // that same value.
            query.equalTo("id", externalId);
            Message message = query.findFirst();
            if (message != null) {
                return realm.copyFromRealm(message);
            }

            // The unmanaged object built here is both inserted and returned.
            message = new Message(externalId);
            // A manual transaction on the caller's thread.
            realm.beginTransaction();
            realm.insertOrUpdate(message);
            realm.commitTransaction();
            return message;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Message getLatestMessage(String roomId) {
        Realm realm = openRealm();
        try {
            RealmQuery<Message> query = realm.where(Message.class);
            query.equalTo("room.id", roomId);
            query = query.findAll().where();
            // Messages without updateAt can't be chosen; the rest are then sorted newest first.
            query.isNotNull("updateAt");

            RealmResults<Message> messages = query.findAll().sort("updateAt", Sort.DESCENDING);
            // null when the room has no message with updateAt set.
            return messages.size() != 0 ? realm.copyFromRealm(messages.first()) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Task<Message> getOrCreateMessageAsync(String externalId) {
        TaskCompletionSource taskSource = new TaskCompletionSource();
        Realm realm = openRealm();
        try {
            RealmQuery<Message> query = realm.where(Message.class);
            query.equalTo("id", externalId);
            // The lookup runs on the caller's thread; only the insert is async.
            Message message = query.findFirst();

            if (message != null) {
                // An existing message completes the task at once with a detached copy.
                taskSource.setResult(realm.copyFromRealm(message));
            } else {
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The task gets this unmanaged object, built and inserted on Realm's
                        // background thread.
                        Message message = new Message(externalId);
                        realm.insertOrUpdate(message);
                        taskSource.setResult(message);
                    }
                });
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return taskSource.getTask();
    }

    public RealmResults<Message> getMessages() {
        // Live results on an unclosed instance, like getRooms.
        return openRealm().where(Message.class).findAll();
    }

    public ServerDomain getServerDomain(String domain) {
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
            query.equalTo("id", domain);
            ServerDomain serverDomain = query.findFirst();
            return serverDomain != null ? realm.copyFromRealm(serverDomain) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public String getDomainAccount(String domain) {
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
            query.equalTo("id", domain);
            ServerDomain serverDomain = query.findFirst();
            return serverDomain != null ? serverDomain.getAccount() : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Long getUserIdByName(String userName) {
        // 0 stands for no stored user with that name.
        return getUserIdOrDefault(userName, 0L);
    }

    public User getUserByType(FriendStatus type) {
        Realm realm;
        try {
            realm = openRealm();
            User user;
            try {
                RealmQuery<User> query = realm.where(User.class);
                // Matched by type.toCode(), as the other type queries here are.
                query.equalTo("type", type.toCode());
                user = query.findFirst();
                return user != null ? realm.copyFromRealm(user) : null;
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        } catch (RealmError e) {
            // openRealm catches only Exception, so a RealmError raised while opening also ends
            // here as null; other exceptions from the query still propagate.
            return null;
        }
    }

    public void deleteRooms(String[] roomIds) {
        // Runs on the sync.realm thread in a synchronous transaction there, in order with other
        // posted work.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Realm realm = openRealm();
                try {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmQuery<Room> query = realm.where(Room.class);
                            query.in("id", roomIds);
                            RealmResults<Room> rooms = query.findAll();

                            for (Room room : rooms) {
                                for (Message message : room.getMessages()) {
                                    // Files and attachment objects are handled before the messages
                                    // are deleted, since afterwards they can no longer be reached
                                    // from the room.
                                    for (Attachment attachment : message.getAttachments()) {
                                        String absolutePath = attachment.getAbsolutePath();
                                        if (TextUtils.isEmpty(absolutePath)) {
                                            continue;
                                        }
                                        File attachmentFile = new File(absolutePath);
                                        // Missing paths and directories are skipped; the result of
                                        // delete is not used.
                                        if (attachmentFile.exists() && attachmentFile.isFile()) {
                                            attachmentFile.delete();
                                        }
                                    }
                                    // deleteAllFromRealm on the list removes the attachment
                                    // objects themselves, not only the links.
                                    message.getAttachments().deleteAllFromRealm();
                                }

                                // Messages go for good, but the room stays, flagged deleted with
                                // the current time, so restoreRooms can bring it back empty.
                                room.getMessages().deleteAllFromRealm();
                                room.setDelete(true);
                                room.setDeleteDate(System.currentTimeMillis());
                            }
                        }
                    });
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        });
    }

    public Task<Void> storeMessages(Collection<QuickbloxManager.RoomMessageHolder> messageHolders) {
        TaskCompletionSource taskSource = new TaskCompletionSource();
        // Runs on the sync.realm thread, which opens the instance that schedules the async
        // transaction.
        handler.post(() -> {
            Log.i("RealmManager", "store");
            try (Realm realm = openRealm()) {
                realm.executeTransactionAsync(realmInstance -> {
                    // Day-separator messages of type GlobalDate that are flagged deleted are
                    // removed first.
                    RealmQuery<Message> deleteQuery = realmInstance.where(Message.class);
                    deleteQuery.equalTo("type", MessageType.GlobalDate.toString());
                    deleteQuery.equalTo("delete", true);
                    deleteQuery.findAll().deleteAllFromRealm();

                    ArrayList<Message> messages = new ArrayList();
                    // Each holder contributes its getMessage2() value; all are written before any
                    // room is updated, so the room lists below can link to them.
                    messages.addAll(Collections2.transform(messageHolders, (holder) -> {
                        return holder.getMessage2();
                    }));
                    realmInstance.insertOrUpdate(messages);

                    // Group the stored messages by the room they belong to
                    Iterator iterator = Multimaps.index(messages, Message::getMaintainRoomId).asMap().entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Collection<Message>> entry = (Map.Entry) iterator.next();
                        RealmQuery<Room> query = realmInstance.where(Room.class);
                        query.equalTo("id", entry.getKey());
                        Room room = query.findFirst();
                        // Messages whose room isn't stored stay saved but linked to no room.
                        if (room == null) {
                            continue;
                        }

                        // A room flagged deleted becomes visible again once new messages arrive
                        // for it.
                        if (room.isDelete()) {
                            room.setDelete(false);
                        }

                        // Only messages the room doesn't already hold are linked, so a redelivered
                        // message isn't linked twice.
                        List<Message> filterMessages = new ArrayList<>(Collections2.filter(entry.getValue(),
                                (candidate) -> !room.getMessages().contains(candidate)));
                        room.getMessages().addAll(filterMessages);
                        // Sorting oldest first makes the last element the newest new message; a
                        // pair with a null date compares equal, and the stable sort keeps their
                        // order.
                        Collections.sort(filterMessages, (o1, o2) -> {
                            if (o1.getDate() != null && o2.getDate() != null) {
                                return o1.getDate().compareTo(o2.getDate());
                            } else {
                                return 0;
                            }
                        });
                        Message message = (Message) Iterables.getLast(filterMessages, (Object) null);
                        // The room date only moves forward and only when both dates are set.
                        // Example: a room at 10:00 and a newest new message at 10:05 give 10:05,
                        // while 09:55 leaves 10:00.
                        if (message != null && room.getDate() != null && message.getDate() != null && message.getDate().compareTo(room.getDate()) > 0) {
                            room.setDate(message.getDate());
                        }

                        // One entry per calendar day of the new messages, at local midnight in the
                        // default zone: messages at 09:00 and 17:30 on one day give a single date.
                        // Joda reads a null date as now, so an undated message counts as today.
                        Collection<Date> dates = new HashSet<>(Collections2.transform(filterMessages, (Message item) -> {
                            LocalDate localDate = new LocalDate(item.getDate());
                            return localDate.toDateTimeAtStartOfDay().toDate();
                        }));
                        JSONArray jsonArray = new JSONArray();
                        for (Date date : dates) {
                            // Separators are marked maintain, send and perused;
                            // countUnreadMessages counts only unperused messages, so they never
                            // add to the unread count.
                            JSONObject json = new JSONObject();
                            try {
                                String dateTime = String.valueOf(date.getTime());
                                json.put("id", String.format("", room.getId(), dateTime));
                                json.put("maintain", true);
                                json.put("date", dateTime);
                                json.put("type", MessageType.GlobalDate.toString());
                                json.put("send", true);
                                json.put("perused", true);
                                jsonArray.put(json);
                            } catch (JSONException ignored) {
                            }
                        }
                        if (jsonArray.length() > 0) {
                            // Separators that already exist with the same id are updated rather
                            // than duplicated.
                            realmInstance.createOrUpdateAllFromJson(Message.class, jsonArray);
                            // The ids are rebuilt from the same room id and day timestamps used
                            // for the JSON; the separators found are linked to the room if
                            // missing.
                            String[] messageMaintainIds = Iterables.toArray(Collections2.transform(dates, (Date date) -> {
                                return String.format("", room.getId(), String.valueOf(date.getTime()));
                            }), String.class);
                            RealmQuery<Message> messageQuery = realmInstance.where(Message.class);
                            messageQuery.in("id", messageMaintainIds);

                            for (Message message1 : messageQuery.findAll()) {
                                if (!room.getMessages().contains(message1)) {
                                    room.getMessages().add(message1);
                                }
                            }
                        }

                        // Recomputed after linking and with no marker, so the query branch of
                        // countUnreadMessages always runs here.
                        room.setUnreadMessages(countUnreadMessages(room, null));
                    }
                }, () -> {
                    taskSource.setResult((Object) null);
                });
            } catch (RejectedExecutionException e) {
                // Thrown when the async executor refuses the transaction; trySetException fails
                // the task without throwing if it is already complete.
                e.printStackTrace();
                taskSource.trySetException(e);
            }
        });
        return taskSource.getTask();
    }

    public String getDomain(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
            query.equalTo("id", domain);
            ServerDomain serverDomain = query.findFirst();
            return serverDomain != null ? serverDomain.getDomain() : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Task<Void> setDomainVerification(String domain, boolean verification) {
        TaskCompletionSource taskSource = new TaskCompletionSource();
        // A null or empty domain completes the task at once without touching the realm.
        if (TextUtils.isEmpty(domain)) {
            taskSource.setResult((Object) null);
            return taskSource.getTask();
        }

        try (Realm realm = openRealm()) {
            realm.executeTransactionAsync(realmInstance -> {
                RealmQuery<ServerDomain> query = realmInstance.where(ServerDomain.class);
                query.equalTo("id", domain);

                ServerDomain serverDomain = query.findFirst();
                // A domain that isn't stored is skipped, and the task still succeeds.
                if (serverDomain != null) {
                    serverDomain.setVerification(verification);
                }
            }, () -> {
                taskSource.setResult((Object) null);
            }, (error) -> {
                // Errors reach the task as a plain Exception holding only the message.
                taskSource.setException(new Exception(error.getMessage()));
            });
        }
        return taskSource.getTask();
    }

    // Writes the unencrypted default realm as an encrypted copy and replaces the original
    private void copyRealm(RealmConfiguration defaultConfig, byte[] copyKey) {
        // The copy is written to copy_realm.realm next to default.realm; writeEncryptedCopyTo
        // fails if that file already exists.
        File copyFile = new File(App.shared().getFilesDir(), "copy_realm.realm");
        // Opened with the key-less configuration from buildConfiguration, so the plain file can be
        // read.
        Realm realm = Realm.getInstance(defaultConfig);
        realm.writeEncryptedCopyTo(copyFile, copyKey);
        realm.close();

        File defaultRealm = new File(App.shared().getFilesDir(), "default.realm");
        // The original is replaced only when default.realm exists: it is deleted, then the
        // encrypted copy takes its name.
        if (defaultRealm.exists()) {
            defaultRealm.delete();
            copyFile.renameTo(defaultRealm);
        }
    }

    public List<User> getUsersByIntegerIds(Integer[] userIds) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.where(User.class);
            query.in("id", userIds);
            return realm.copyFromRealm((Iterable<com.tellanix.uim.manager.realm.entities.User>) query.findAll());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public void deleteRealmFile() {
        Realm realm = openRealm();
        try {
            // Targets uim.realm in App.fileDir whatever realmName is; an existing file is deleted
            // first because writeCopyTo requires the destination not to exist.
            File realmFile = new File(App.fileDir, "uim" + ".realm");
            if (realmFile.exists()) {
                realmFile.delete();
            }
            // Writes a copy of the open realm's data; nothing is removed from the open realm
            // itself.
            realm.writeCopyTo(realmFile);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public void clearRoomMessages(String[] roomIds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Realm realm = openRealm();
                try {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmQuery<Room> query = realm.where(Room.class);
                            query.in("id", roomIds);

                            RealmResults<Room> roomResults = query.findAll();

                            for (Room room : roomResults) {
                                for (Message message : room.getMessages()) {
                                    for (Attachment attachment : message.getAttachments()) {
                                        String absolutePath = attachment.getAbsolutePath();
                                        if (TextUtils.isEmpty(absolutePath)) {
                                            continue;
                                        }
                                        File attachmentFile = new File(absolutePath);
                                        if (attachmentFile.exists() && attachmentFile.isFile()) {
                                            attachmentFile.delete();
                                        }
                                    }
                                    message.getAttachments().deleteAllFromRealm();
                                }
                                // The same cascade as deleteRooms for files, attachments and
                                // messages.
                                room.getMessages().deleteAllFromRealm();
                            }
                            // Unlike deleteRooms, the rooms are deleted as well, so restoreRooms
                            // can't bring them back.
                            roomResults.deleteAllFromRealm();
                        }
                    });
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        });
    }

    public Task<Void> storeObject(RealmObject object) {
        // Routed through storeObjects, so the user type and occupant rules there apply.
        return storeObjects(Lists.newArrayList(new RealmObject[]{object}));
    }

    public Room findRoomByOccupants(List<Long> occupantIds) {
        Realm realm = openRealm();
        try {
            // Loads every room and filters in memory through RoomOccupantFilter, which reads each
            // room's occupant list.
            RealmResults<Room> rooms = realm.where(Room.class).findAll();
            // The ids go into a new list, so later changes to the caller's list don't affect the
            // filter.
            Collection<Room> filteredRooms = Collections2.filter(rooms, new RoomOccupantFilter(this, new ArrayList(occupantIds)));
            if (filteredRooms.size() > 0) {
                // The first match in query order; the copy detaches it before close.
                return realm.copyFromRealm(Iterables.get(filteredRooms, 0));
            }
            return null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Task<Void> storeObjects(List<RealmObject> objects) {
            TaskCompletionSource taskSource = new TaskCompletionSource();
            // Synchronous transaction on the caller's thread, so the task is already complete when
            // returned.
            try(Realm realm = openRealm()) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // A room keeps its occupants as stored now: a copy read earlier would undo a later user save.
                        // A user keeps a lower stored type: a save from a copy only ever lowers it.
                        for (RealmObject object : objects) {
                            // Example: a stored type code 1 and an incoming 3 make the incoming
                            // user 1 before the write; an incoming 0 stays 0.
                            User storedUser = object instanceof User ? realm.where(User.class).equalTo("id", ((User) object).getId()).findFirst() : null;
                            if (storedUser != null && storedUser.getType() < ((User) object).getType()) ((User) object).setType(FriendStatus.fromCode(storedUser.getType()));
                            // The occupant list is changed in place, so the caller's Room object
                            // ends up holding the stored copies, and the list must allow set.
                            List<User> occupants = object instanceof Room ? ((Room) object).getOccupants() : null;
                            for (int i = 0; occupants != null && i < occupants.size(); i++) {
                                User stored = realm.where(User.class).equalTo("id", occupants.get(i).getId()).findFirst();
                                // Occupants that aren't stored are written as given.
                                if (stored != null) occupants.set(i, realm.copyFromRealm(stored));
                            }
                        }
                        // Writes the objects and their linked objects, replacing stored rows with
                        // the same primary key.
                        realm.copyToRealmOrUpdate(objects, new ImportFlag[0]);
                        taskSource.setResult((Object) null);
                    }
                });
            } catch (Exception e) {
                // Any failure, including one from the transaction, fails the task instead of
                // reaching the caller.
                taskSource.setException(e);
            }
            return taskSource.getTask();
    }

    public CallRecord getCallRecord(String callId) {
        Realm realm = openRealm();
        try {
            RealmQuery<CallRecord> query = realm.where(CallRecord.class);
            query.equalTo("id", callId);
            CallRecord record = query.findFirst();
            return record != null ? realm.copyFromRealm(record) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public String getUserName(Integer userId) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.where(User.class);
            query.equalTo("id", userId);
            User user = query.findFirst();
            return user != null ? user.getName() : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Collection<Room> getRoomsByDates(Map<String, Date> roomDates) {
        // An empty map returns at once, since a query with no conditions would match every room.
        if (roomDates.isEmpty()) {
            return new ArrayList();
        } else {
            Realm realm = openRealm();
            try {
                RealmQuery<Room> query = realm.where(Room.class);
                // left counts entries still to add, so or() goes between entries but not after the
                // last: with three entries it follows the first and the second only.
                int left = roomDates.size();
                for (Map.Entry<String, Date> entry : roomDates.entrySet()) {
                    query.equalTo("id", entry.getKey());
                    // Each entry adds an id match and a date mismatch, joined by AND.
                    query.notEqualTo("date", entry.getValue());
                    if (--left > 0) {
                        query.or();
                    }
                }
                return realm.copyFromRealm((Iterable<Room>) query.findAll());
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }

    public String getDomainIdByUser(int userId) {
        // A user id of 0 returns null without a query.
        if (userId == 0) {
            return null;
        }
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
            // Soft-deleted domains are skipped.
            query.equalTo("delete", false);
            query.equalTo("userId", userId);

            ServerDomain serverDomain = query.findFirst();
            return serverDomain != null ? serverDomain.getId() : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public List<Message> getMessagesBySender(long senderId, boolean deleted) {
        Realm realm = openRealm();
        try {
            RealmQuery<Message> query = realm.where(Message.class);
            query.equalTo("senderID", senderId);
            // Both conditions must hold; and() is the default join made explicit.
            query.and();
            query.equalTo("delete", deleted);
            return realm.copyFromRealm((Iterable<Message>) query.findAll());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Task<Void> setDomainActive(String domain, boolean isActive) {
        TaskCompletionSource taskSource = new TaskCompletionSource();
        if (TextUtils.isEmpty(domain)) {
            taskSource.setResult((Object) null);
            return taskSource.getTask();
        }

        try (Realm realm = openRealm()) {
            realm.executeTransactionAsync(realmInstance -> {
                RealmQuery<ServerDomain> query = realmInstance.where(ServerDomain.class);
                query.equalTo("delete", false);
                query.notEqualTo("id", domain);
                // Example: A is active and selected, B inactive; setDomainActive(B, true) finds A,
                // so B becomes active and selected, and a later setDomainActive(B, false) finds A
                // active and selects it.
                query.beginGroup();
                query.equalTo("selected", true);
                query.or();
                query.equalTo("active", true);
                query.endGroup();
                RealmResults<ServerDomain> activeDomains = query.findAll();
                // True when some other non-deleted domain is selected or active.
                boolean hasFavoriteDomain = activeDomains.size() > 0;
                RealmQuery<ServerDomain> updateQuery = realmInstance.where(ServerDomain.class);
                updateQuery.equalTo("id", domain);
                ServerDomain item = updateQuery.findFirst();
                if (item != null) {
                    item.setActive(isActive);
                    // The target is selected only when it is being activated and another domain is
                    // already selected or active; activating the only such domain leaves it
                    // unselected.
                    boolean selected = hasFavoriteDomain && isActive;
                    item.setSelected(selected);
                }

                // Activation ends here; deactivation goes on to choose another domain to select.
                if (isActive) {
                    return;
                }

                // Narrows the earlier results, so only other non-deleted domains that are active
                // qualify.
                RealmQuery<ServerDomain> activatedQuery = activeDomains.where();
                activatedQuery.equalTo("active", true);
                ServerDomain activatedDomain = activatedQuery.findFirst();
                if (activatedDomain != null) {
                    activatedDomain.setSelected(true);
                } else {
                    // With no other active domain, the first non-deleted domain is selected; this
                    // query doesn't exclude the target, so it may be the domain just deactivated.
                    RealmQuery<ServerDomain> freeQuery = realmInstance.where(ServerDomain.class);
                    freeQuery.equalTo("delete", false);
                    ServerDomain freeDomain = freeQuery.findFirst();
                    if (freeDomain != null) {
                        freeDomain.setSelected(true);
                    }
                }
            }, () -> {
                taskSource.setResult((Object) null);
            }, (error) -> {
                taskSource.setException(new Exception(error.getMessage()));
            });
        }
        return taskSource.getTask();
    }

    public List<User> getUsersByTypeAndIds(FriendStatus status, Collection<Long> userIds) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.where(User.class);
            query.equalTo("type", status.toCode());
            // Null or empty ids return every user of the status; otherwise each listed id is
            // excluded, the conditions in the group being joined by AND.
            if (userIds != null && userIds.size() > 0) {
                query.beginGroup();
                for (Long userId : userIds) {
                    query.notEqualTo("id", userId);
                }
                query.endGroup();
            }
            return realm.copyFromRealm((Iterable<com.tellanix.uim.manager.realm.entities.User>) query.findAll());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Long getUserIdOrDefault(String userName, Long defaultValue) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.where(User.class);
            query.equalTo("name", userName);
            User user = query.findFirst();
            return user == null ? defaultValue : Long.valueOf(user.getId());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public List<User> getUsersByIds(Long[] userIds) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.where(User.class);
            query.in("id", userIds);
            return realm.copyFromRealm((Iterable<com.tellanix.uim.manager.realm.entities.User>) query.findAll());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public void deleteCallRecords(String callID) {
        Realm realm = openRealm();
        try {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // A null or empty call id deletes every call record.
                    if (TextUtils.isEmpty(callID)) {
                        realm.where(CallRecord.class).findAll().deleteAllFromRealm();
                    } else {
                        RealmQuery<CallRecord> query = realm.where(CallRecord.class);
                        query.equalTo("id", callID);
                        query.findAll().deleteAllFromRealm();
                    }
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Task<Boolean> setUserFavorite(Long userId, boolean isFavorite) {
        TaskCompletionSource taskSource = new TaskCompletionSource();
        Realm realm = openRealm();
        try {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<User> query = realm.where(User.class);
                    query.equalTo("id", userId);
                    User user = query.findFirst();
                    // A user that isn't stored is skipped, and the task still resolves with
                    // isFavorite.
                    if (user != null) {
                        user.setFavorite(isFavorite);
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // Both callbacks use trySetResult, so the task resolves whatever happens.
                    taskSource.trySetResult(isFavorite);
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable throwable) {
                    // Errors don't fail the task: it resolves with the opposite of the requested
                    // flag.
                    taskSource.trySetResult(!isFavorite);
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return taskSource.getTask();
    }

    public void setCallEndTime(String callId, Date endDate) {
        Realm realm = openRealm();
        try {
            // The caller isn't told when the end time is written; a missing record is skipped.
            realm.executeTransactionAsync(realmInstance -> {
                RealmQuery<CallRecord> query = realmInstance.where(CallRecord.class);
                query.equalTo("id", callId);
                CallRecord callRecord = query.findFirst();
                if (callRecord != null) {
                    callRecord.setEndAt(endDate);
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public boolean hasUser(Integer userId) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.where(User.class);
            query.equalTo("id", userId);
            return query.findFirst() != null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public void setCurrentUserId(Long userId) {
        // Changes which sender counts as the current user in later unread counts; room counts
        // already stored are not recomputed here.
        currentUserId = userId;
    }

    public RealmResults<User> getContacts() {
        // Built on getUsers' live results, so the returned results share that unclosed instance.
        RealmQuery<User> query = getUsers().where();
        // The three conditions join by AND, leaving every type except Me, Member and UnKnown.
        query.notEqualTo("type", FriendStatus.Me.toCode());
        query.notEqualTo("type", FriendStatus.Member.toCode());
        query.notEqualTo("type", FriendStatus.UnKnown.toCode());
        return query.findAll();
    }

    public void closeRealm(RealmObject obj) {
        // Closing releases one reference to that thread's instance, which is how callers of
        // getRooms, getUsers or getMessages let go of theirs; unmanaged objects have no realm, and
        // closed ones are skipped.
        Realm realm = obj.getRealm();
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    public void removeOccupant(String roomId, Integer userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Realm realm = openRealm();
                try {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmQuery<Room> query = realm.where(Room.class);
                            query.equalTo("id", roomId);
                            Room room = query.findFirst();
                            if (room == null) {
                                return;
                            }

                            for (Iterator<User> it = room.getOccupants().iterator(); it.hasNext(); ) {
                                User user = it.next();
                                // Compares against the int value of userId; a null userId throws
                                // NullPointerException here.
                                if (user.getId() == userId.intValue()) {
                                    // Removing through the iterator only unlinks the user from the
                                    // room's occupants; the user stays stored.
                                    it.remove();
                                }
                            }

                            realm.copyToRealmOrUpdate(room, new ImportFlag[0]);
                        }
                    });
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        });
    }

    public void setRoomUpdateDate(String roomId, Date time) {
        Realm realm = openRealm();
        try {
            // Synchronous on the caller's thread; a room that isn't stored is skipped.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<Room> query = realm.where(Room.class);
                    query.equalTo("id", roomId);
                    Room room = query.findFirst();

                    if (room != null) {
                        room.setUpdateDate(time);
                    }
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public boolean isContactOrFavorite(int externalId) {
        Realm realm;
        User user;
        // With FeatureFlags.debugLoggingDisabled set, every id counts as contact or favorite
        // without a lookup.
        if (FeatureFlags.debugLoggingDisabled) {
            return true;
        } else if (externalId != 0 && externalId != QuickbloxManagerBase.getOrCreate().getCurrentUserId().intValue()) {
            realm = openRealm();
            try {
                RealmQuery<User> query = realm.where(User.class);
                query.equalTo("id", externalId);
                query.beginGroup();
                // Type is compared as a short code; the group makes the id match and the type be
                // Contact or Favorite.
                query.equalTo("type", (short) FriendStatus.Contact.toCode());
                query.or();
                query.equalTo("type", (short) FriendStatus.Favorite.toCode());
                query.endGroup();
                user = query.findFirst();
                return user != null;
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        } else {
            return false;
        }
    }

    public void deleteMessagesWithAttachments(String[] msgIds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("RealmManager", "deleteMessages ");
                try (Realm realm = openRealm()) {
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmQuery<Message> query = realm.where(Message.class);
                            query.in("externalID", msgIds);

                            RealmResults<Message> messageResults = query.findAll();
                            for (Message message : messageResults) {
                                message.setDelete(true);

                                // Walks backwards because attachment.deleteFromRealm removes the
                                // entry from this list; with three attachments, removing index 2
                                // leaves indexes 0 and 1 valid.
                                for (int i = message.getAttachments().size() - 1; i >= 0; i--) {
                                    Attachment attachment = message.getAttachments().get(i);
                                    // Keep attachments that other messages still reference
                                    if (attachment.getMessages().size() > 1) {
                                        continue;
                                    }
                                    String absolutePath = attachment.getAbsolutePath();
                                    if (TextUtils.isEmpty(absolutePath)) {
                                        continue;
                                    }
                                    File attachmentFile = new File(absolutePath);
                                    if (attachmentFile.exists() && attachmentFile.isFile()) {
                                        attachmentFile.delete();
                                        // The attachment object is deleted only when its file
                                        // existed as a regular file; otherwise it stays stored.
                                        attachment.deleteFromRealm();
                                    }
                                }
                            }
                            // The messages are removed for good once their attachments are
                            // handled.
                            messageResults.deleteAllFromRealm();
                        }
                    });
                } catch (ConcurrentModificationException e) {
                    // A ConcurrentModificationException while scheduling is printed, and the work
                    // is dropped.
                    e.printStackTrace();
                }
            }
        });
    }

    public User getUser(Long userId) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.where(User.class);
            query.equalTo("id", userId);
            User user = query.findFirst();
            return user != null ? realm.copyFromRealm(user) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public List<User> getUsersByType(FriendStatus status) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.where(User.class);
            query.equalTo("type", status.toCode());
            AbstractList<User> users = query.findAll();

            // No match gives a new empty ArrayList; otherwise detached copies are returned.
            return users.isEmpty() ? new ArrayList() : realm.copyFromRealm((Iterable<User>) users);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Task<Attachment> getOrCreateAttachment(String id) {
        TaskCompletionSource taskSource = new TaskCompletionSource();
        Realm realm = openRealm();
        try {
            RealmQuery<Attachment> query = realm.where(Attachment.class);
            query.equalTo("id", id);
            Attachment attachment = query.findFirst();
            // An existing attachment completes the task at once, on the caller's thread.
            if (attachment != null) {
                taskSource.setResult(realm.copyFromRealm(attachment));
            } else {
                // Otherwise it is created with id as primary key on Realm's background thread, and
                // the task gets a detached copy from there.
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Attachment attachment = realm.createObject(Attachment.class, id);
                        taskSource.setResult(realm.copyFromRealm(attachment));
                    }
                });
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return taskSource.getTask();
    }

    // Counts received, unread messages newer than the last message read in the room
    private int countUnreadMessages(Room room, Message unreadMarkerMessage) {
        // With at most one message and a marker, the count is 1 when the marker is unread and 0
        // when read, with no query; storeMessages passes no marker, so it never takes this branch.
        if (room.getMessages().size() <= 1 && unreadMarkerMessage != null) {
            return !unreadMarkerMessage.isPerused() ? 1 : 0;
        } else {
            RealmQuery<Message> query = room.getMessages().where();
            query.equalTo("delete", false);
            // Sender 0 and the current user are left out, so only messages received from others
            // count.
            query.notEqualTo("senderID", 0);
            query.notEqualTo("senderID", currentUserId);
            query.equalTo("perused", true);
            query.sort("date", Sort.DESCENDING);

            // The newest read message from others sets the cutoff date.
            Message lastReadMessage = query.findFirst();
            query = room.getMessages().where();
            // With no read message, the cutoff is a Date built from App's install time divided by
            // 1000.
            query.greaterThan("date", lastReadMessage == null ? new Date(App.shared().getInstallTime() / 1000L) : lastReadMessage.getDate());
            query = query.findAll().where();
            query.equalTo("delete", false);
            query.notEqualTo("senderID", 0);
            query.notEqualTo("senderID", currentUserId);
            query.equalTo("perused", false);
            // Counts messages after the cutoff that aren't deleted, aren't perused and are sent.
            // Example: others' messages at 10:00 read, 10:05 and 10:07 unread, plus one of the
            // user's own at 10:06, give 2.
            query.equalTo("send", true);

            return query.findAll().size();
        }
    }

    public void markMessagesPerused(String roomId, String[] msgIds, String field) {
        Realm realm;
        try {
            realm = openRealm();
            try {
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmQuery<Message> query = realm.where(Message.class);
                        // field names the column that msgIds are matched against.
                        query.in(field, msgIds);
                        if (msgIds.length > 0) {
                            query.in(field, msgIds);
                        }
                        // Sorted newest first by dateSentClient, so the first element is the
                        // latest message being marked.
                        RealmResults<Message> messages = query.findAll().sort("dateSentClient", Sort.DESCENDING);

                        RealmQuery<Room> roomQuery = realm.where(Room.class);
                        roomQuery.equalTo("id", roomId);
                        Room room = roomQuery.findFirst();

                        if (messages.size() > 0 && room != null) {
                            Message message = messages.first();

                            // Every unread, sent, non-deleted message in the room up to that
                            // message's client send date is marked, so reading one message also
                            // reads all earlier ones.
                            query = room.getMessages().where();
                            query.equalTo("delete", false);
                            query = query.findAll().where();
                            query.lessThanOrEqualTo("dateSentClient", message.getDateSentClient());
                            query = query.findAll().where();
                            query.equalTo("perused", false);
                            query = query.findAll().where();
                            query.equalTo("send", true);

                            for (Message message1 : query.findAll()) {
                                message1.setPerused(true);
                                // Each marked message's reads count goes up by one.
                                message1.setReads(message1.getReads() + 1);
                            }

                            if (room == null) {
                                return;
                            }

                            // The newest marked message is the marker, so a room with one message
                            // gets 0 or 1 from its flag.
                            room.setUnreadMessages(countUnreadMessages(room, message));
                        }
                    }
                });
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        } catch (RejectedExecutionException e) {
            // A refused async transaction is only printed; the caller gets no signal.
            e.printStackTrace();
        }

    }

    public ServerDomain getServerDomainByUsers(Collection<Integer> usersIds) {
        return getServerDomainByUserIds(Iterables.toArray(usersIds, Integer.class));
    }

    public ServerDomain getServerDomainByUserIds(Integer[] userIds) {
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
            query.equalTo("delete", false);
            // The first non-deleted domain whose userId is any of the given ids; no sort sets
            // which one wins among several.
            query.in("userId", userIds);

            ServerDomain serverDomain = query.findFirst();
            return serverDomain != null ? realm.copyFromRealm(serverDomain) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public void saveCallRecord(String id, long peerId, boolean send, Date date) {
        Realm realm = openRealm();
        try {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    CallRecord callRecord = new CallRecord();
                    callRecord.setId(id);
                    callRecord.setPeerId(peerId);
                    callRecord.setOutGoing(send);
                    callRecord.setStartAt(date);
                    // Start and end both take the given date, and setCallEndTime later moves the
                    // end; perused follows send, so an outgoing call starts as seen and an
                    // incoming one as unseen.
                    callRecord.setEndAt(date);
                    callRecord.setPerused(send);
                    // insertOrUpdate replaces a stored record with the same id, overwriting all
                    // its fields.
                    realm.insertOrUpdate(callRecord);
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public void saveMissedCall(String id, boolean missed) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        Realm realm = openRealm();
        try {
            realm.executeTransactionAsync((ri) -> {
                JSONObject json = new JSONObject();
                try {
                    json.put("id", id);
                    json.put("miss", missed);
                    json.put("perused", !missed);
                    // Only id, miss and perused are in the JSON, so an existing record keeps its
                    // other fields; a missed call is marked unseen, and a JSONException skips the
                    // write.
                    ri.createOrUpdateObjectFromJson(CallRecord.class, json);
                } catch (JSONException ignored) {
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Realm module listing the seven entity classes of this schema; buildConfiguration passes it
     * as the only module.
     */
    @RealmModule(classes = {
            Attachment.class,
            Message.class,
            Room.class,
            User.class,
            ServerDomain.class,
            CallRecord.class,
            Newsletter.class})
    public class DBModules
    {

    }
}
