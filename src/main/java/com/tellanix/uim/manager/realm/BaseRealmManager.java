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
import com.google.android.gms.common.util.b;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;

import e.h.a.b.h.h_2;
import e.h.a.b.h.i_2;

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
    protected RealmConfiguration realmConfig;
    private Handler handler;
    private Long currentUserId = 0L;
    private String realmName;
    private HandlerThread realmThread = new HandlerThread("sync.realm");

    protected BaseRealmManager(String realmName) {
        this.realmName = realmName;
        init();
    }

    // Encryption key derived from the stored secure key, generated on first use
    private byte[] getRealmKey() {
        byte[] key;
        if (App.shared().getSecureKey() == null) {
            key = new byte[64];
            new SecureRandom().nextBytes(key);
            App.shared().setSecureKey(key);
        }

        key = App.shared().getSecureKey();
        byte[] empty = "".getBytes();
        return b.a(empty, Arrays.copyOfRange(key,1, key.length - 1), empty);
    }

    private RealmConfiguration createDefaultConfiguration() {
        return buildConfiguration(FeatureFlags.pushNotificationsEnabled);
    }

    private void init() {
        realmThread.start();
        handler = new Handler(realmThread.getLooper());
        realmConfig = createDefaultConfiguration();
        currentUserId = getUserByType(FriendStatus.Me) != null ? getUserByType(FriendStatus.Me).getId() : 0L;
    }

    // An unencrypted realm exists from before the secure key was introduced
    private boolean hasLegacyRealm() {
        File file = new File(App.shared().getFilesDir(), "default.realm");
        return file.exists() && App.shared().getSecureKey() == null;
    }

    private synchronized Realm recreateRealm() {
        File file = new File(realmConfig.h(), realmConfig.i());
        try {
            o.a.a.a.a.c(file);
        } catch (IOException ignored) {
        }
        return Realm.b(realmConfig);
    }

    public void restoreRooms(Collection<String> roomIds) {
        if (roomIds.size() == 0) {
            return;
        }

        try (Realm realm = openRealm()) {
            realm.b(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<Room> query = realm.b(Room.class);
                    query.a("", Iterables.toArray(roomIds, String.class));
                    query.a("delete", true);
                    for (Room room : query.e()) {
                        room.setDelete(false);
                        room.setDeleteDate(0L);
                    }
                }
            });
        }
    }

    public RealmResults<Room> getRooms() {
        return openRealm().b(Room.class).e();
    }

    public RealmResults<User> getUsers() {
        return openRealm().b(User.class).e();
    }

    public List<Room> getRoomsByMessageIds(String[] messageIds) {
        Realm realm = openRealm();
        try {
            RealmQuery<Room> query = realm.b(Room.class);
            query.a("messages.externalID", messageIds);
            return realm.a((Iterable<Room>) query.e());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public synchronized Realm openRealm() {
        try {
            return Realm.b(realmConfig);
        } catch (Exception e) {
            return recreateRealm();
        }
    }

    public User getCurrentUser() {
        User user = getUserByType(FriendStatus.Me);
        return user != null ? user : getUsersByType(FriendStatus.Me).get(0);
    }

    protected int getUnreadCount() {
        Realm realm = openRealm();
        try {
            RealmQuery<Room> query = realm.b(Room.class);
            query.a("delete", false);
            return query.e().b("unreadMessages").intValue();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public h_2<Room> getOrCreateRoom(String roomId) {
        i_2 taskSource = new i_2();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Realm realm = openRealm();
                try {
                    realm.b(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmQuery<Room> query = realm.b(Room.class);
                            query.a("", roomId);
                            Room room = query.g();

                            if (room != null) {
                                taskSource.a(realm.a(room));
                            } else {
                                room = realm.a(Room.class, roomId);
                                taskSource.a(realm.a(room));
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
        return taskSource.a();
    }

    public List<Message> getPendingMessages(String roomId) {
        Realm realm = openRealm();
        List<Message> messages = new ArrayList<Message>();
        try {
            User me = getUserByType(FriendStatus.Me);
            if (me == null) {
                return messages;
            }
            RealmQuery<Message> query = realm.b(Message.class);
            query.a("room.id", roomId);
            query = query.e().m();
            query.a("delete", false);
            query = query.e().m();
            query.a("perused", false);
            query = query.e().m();
            query.b("senderID", me.getId());
            return realm.a((Iterable<Message>) query.e());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    private RealmConfiguration buildConfiguration(boolean encrypted) {
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.a(38L);
        builder.a(new AppRealmMigration());
        // Compact when the file is larger than 2 MB and less than half of it is in use
        builder.a((totalBytes, availableBytes) -> totalBytes > 2097152L && (double) availableBytes / (double) totalBytes < 0.5);
        builder.a(new DBModules(), new Object[0]);
        if (!TextUtils.isEmpty(realmName)) {
            builder.a(String.format("%s.realm", realmName));
        }
        if (encrypted) {
            if (hasLegacyRealm()) {
                copyRealm(builder.a(), getRealmKey());
            }
            builder.a(getRealmKey());
        }
        return builder.a();
    }

    public void markMessagesDeleted(String[] externalIds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Realm realm = openRealm();
                try {
                    realm.b(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmQuery<Message> query = realm.b(Message.class);
                            query.a("externalID", externalIds);
                            for (Message message : query.e()) {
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

    public h_2<Void> saveApiUsers(Collection<APIUser> apiUsers) {
        i_2 taskSource = new i_2();
        Realm realm = openRealm();
        try {
            realm.a(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (APIUser apiUser : apiUsers) {
                        Long userId = Long.valueOf(apiUser.getRemoteID());
                        RealmQuery<User> query = realm.b(User.class);
                        query.a("", userId);
                        User user = query.g();
                        if (user != null) {
                            continue;
                        }

                        user = new User();
                        user.setId(userId);
                        user.setType(FriendStatus.Member);
                        user.setName(apiUser.getLogin());
                        user.setDisplayName(apiUser.getFullName());
                        realm.b(user);
                    }
                }
            }, new Realm.Transaction.b_2() {
                @Override
                public void a() {
                    taskSource.a((Object) null);
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable throwable) {
                    taskSource.a(new RealmException(throwable.getMessage()));
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return taskSource.a();
    }

    public long getDomainUserId(String domain) {
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.b(ServerDomain.class);
            query.a("", domain);
            ServerDomain serverDomain = query.g();
            return serverDomain != null ? serverDomain.getUserId() : -1L;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public h_2<User> getOrCreateUser(Integer userId) {
        i_2 taskSource = new i_2();
        Realm realm = openRealm();
        try {
            realm.a(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<User> query = realm.b(User.class);
                    query.a("", userId);
                    User user = query.g();
                    if (user != null) {
                        taskSource.a(realm.a(user));
                    } else {
                        user = realm.a(User.class, userId);
                        taskSource.a(realm.a(user));
                    }
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return taskSource.a();
    }

    public boolean isDomainActive(String domain) {
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.b(ServerDomain.class);
            query.a("", domain);
            ServerDomain serverDomain = query.g();
            return serverDomain != null ? serverDomain.isActive() : false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Room getRoom(String roomId) {
        if (TextUtils.isEmpty(roomId)) {
            return null;
        }

        Realm realm = openRealm();
        try {
            RealmQuery<Room> query = realm.b(Room.class);
            query.a("", roomId);
            Room room = query.g();

            return room != null ? realm.a(room) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public synchronized Message getOrCreateMessage(String externalId) {
        Realm realm = openRealm();
        try {
            RealmQuery<Message> query = realm.b(Message.class);
            query.a("", externalId);
            Message message = query.g();
            if (message != null) {
                return realm.a(message);
            }

            message = new Message(externalId);
            realm.beginTransaction();
            realm.b(message);
            realm.q();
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
            RealmQuery<Message> query = realm.b(Message.class);
            query.a("room.id", roomId);
            query = query.e().m();
            query.a("updateAt");

            RealmResults<Message> messages = query.e().a("updateAt", Sort.DESCENDING);
            return messages.size() != 0 ? realm.a(messages.d()) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public h_2<Message> getOrCreateMessageAsync(String externalId) {
        i_2 taskSource = new i_2();
        Realm realm = openRealm();
        try {
            RealmQuery<Message> query = realm.b(Message.class);
            query.a("", externalId);
            Message message = query.g();

            if (message != null) {
                taskSource.a(realm.a(message));
            } else {
                realm.b(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Message message = new Message(externalId);
                        realm.b(message);
                        taskSource.a(message);
                    }
                });
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return taskSource.a();
    }

    public RealmResults<Message> getMessages() {
        return openRealm().b(Message.class).e();
    }

    public ServerDomain getServerDomain(String domain) {
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.b(ServerDomain.class);
            query.a("", domain);
            ServerDomain serverDomain = query.g();
            return serverDomain != null ? realm.a(serverDomain) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public String getDomainAccount(String domain) {
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.b(ServerDomain.class);
            query.a("", domain);
            ServerDomain serverDomain = query.g();
            return serverDomain != null ? serverDomain.getAccount() : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Long getUserIdByName(String userName) {
        return getUserIdOrDefault(userName, 0L);
    }

    public User getUserByType(FriendStatus type) {
        Realm realm;
        try {
            realm = openRealm();
            User user;
            try {
                RealmQuery<User> query = realm.b(User.class);
                query.a("type", type.toCode());
                user = query.g();
                return user != null ? realm.a(user) : null;
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        } catch (RealmError e) {
            return null;
        }
    }

    public void deleteRooms(String[] roomIds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Realm realm = openRealm();
                try {
                    realm.a(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmQuery<Room> query = realm.b(Room.class);
                            query.a("", roomIds);
                            RealmResults<Room> rooms = query.e();

                            for (Room room : rooms) {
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
                                    message.getAttachments().c();
                                }

                                room.getMessages().c();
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

    public h_2<Void> storeMessages(Collection<QuickbloxManager.RoomMessageHolder> messageHolders) {
        i_2 taskSource = new i_2();
        handler.post(() -> {
            Log.i("RealmManager", "store");
            try (Realm realm = openRealm()) {
                realm.a(realmInstance -> {
                    RealmQuery<Message> deleteQuery = realmInstance.b(Message.class);
                    deleteQuery.a("type", MessageType.GlobalDate.toString());
                    deleteQuery.a("delete", true);
                    deleteQuery.e().c();

                    ArrayList<Message> messages = new ArrayList();
                    messages.addAll(Collections2.transform(messageHolders, (holder) -> {
                        return holder.getMessage2();
                    }));
                    realmInstance.a(messages);

                    // Group the stored messages by the room they belong to
                    Iterator iterator = Multimaps.index(messages, Message::getMaintainRoomId).a().entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Collection<Message>> entry = (Map.Entry) iterator.next();
                        RealmQuery<Room> query = realmInstance.b(Room.class);
                        query.a("", entry.getKey());
                        Room room = query.g();
                        if (room == null) {
                            continue;
                        }

                        if (room.isDelete()) {
                            room.setDelete(false);
                        }

                        List<Message> filterMessages = new ArrayList<>(Collections2.filter(entry.getValue(),
                                (candidate) -> !room.getMessages().contains(candidate)));
                        room.getMessages().addAll(filterMessages);
                        Collections.sort(filterMessages, (o1, o2) -> {
                            if (o1.getDate() != null && o2.getDate() != null) {
                                return o1.getDate().compareTo(o2.getDate());
                            } else {
                                return 0;
                            }
                        });
                        Message message = (Message) Iterables.b(filterMessages, (Object) null);
                        if (message != null && room.getDate() != null && message.getDate() != null && message.getDate().compareTo(room.getDate()) > 0) {
                            room.setDate(message.getDate());
                        }

                        Collection<Date> dates = new HashSet<>(Collections2.transform(filterMessages, (Message item) -> {
                            LocalDate localDate = new LocalDate(item.getDate());
                            return localDate.toDateTimeAtStartOfDay().toDate();
                        }));
                        JSONArray jsonArray = new JSONArray();
                        for (Date date : dates) {
                            JSONObject json = new JSONObject();
                            try {
                                String dateTime = String.valueOf(date.getTime());
                                json.put("", String.format("", room.getId(), dateTime));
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
                            realmInstance.a(Message.class, jsonArray);
                            String[] messageMaintainIds = Iterables.toArray(Collections2.transform(dates, (Date date) -> {
                                return String.format("", room.getId(), String.valueOf(date.getTime()));
                            }), String.class);
                            RealmQuery<Message> messageQuery = realmInstance.b(Message.class);
                            messageQuery.a("", messageMaintainIds);

                            for (Message message1 : messageQuery.e()) {
                                if (!room.getMessages().contains(message1)) {
                                    room.getMessages().add(message1);
                                }
                            }
                        }

                        room.setUnreadMessages(countUnreadMessages(room, null));
                    }
                }, () -> {
                    taskSource.a((Object) null);
                });
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
                taskSource.b(e);
            }
        });
        return taskSource.a();
    }

    public String getDomain(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.b(ServerDomain.class);
            query.a("", domain);
            ServerDomain serverDomain = query.g();
            return serverDomain != null ? serverDomain.getDomain() : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public h_2<Void> setDomainVerification(String domain, boolean verification) {
        i_2 taskSource = new i_2();
        if (TextUtils.isEmpty(domain)) {
            taskSource.a((Object) null);
            return taskSource.a();
        }

        try (Realm realm = openRealm()) {
            realm.a(realmInstance -> {
                RealmQuery<ServerDomain> query = realmInstance.b(ServerDomain.class);
                query.a("", domain);

                ServerDomain serverDomain = query.g();
                if (serverDomain != null) {
                    serverDomain.setVerification(verification);
                }
            }, () -> {
                taskSource.a((Object) null);
            }, (error) -> {
                taskSource.a(new Exception(error.getMessage()));
            });
        }
        return taskSource.a();
    }

    // Writes the unencrypted default realm as an encrypted copy and replaces the original
    private void copyRealm(RealmConfiguration defaultConfig, byte[] copyKey) {
        File copyFile = new File(App.shared().getFilesDir(), "copy_realm.realm");
        Realm realm = Realm.b(defaultConfig);
        realm.a(copyFile, copyKey);
        realm.close();

        File defaultRealm = new File(App.shared().getFilesDir(), "default.realm");
        if (defaultRealm.exists()) {
            defaultRealm.delete();
            copyFile.renameTo(defaultRealm);
        }
    }

    public List<User> getUsersByIntegerIds(Integer[] userIds) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.b(User.class);
            query.a("", userIds);
            return realm.a((Iterable<com.tellanix.uim.manager.realm.entities.User>) query.e());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public void deleteRealmFile() {
        Realm realm = openRealm();
        try {
            File realmFile = new File(App.fileDir, "uim" + ".realm");
            if (realmFile.exists()) {
                realmFile.delete();
            }
            realm.a(realmFile);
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
                    realm.a(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmQuery<Room> query = realm.b(Room.class);
                            query.a("", roomIds);

                            RealmResults<Room> roomResults = query.e();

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
                                    message.getAttachments().c();
                                }
                                room.getMessages().c();
                            }
                            roomResults.c();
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

    public h_2<Void> storeObject(RealmObject object) {
        return storeObjects(Lists.newArrayList(new RealmObject[]{object}));
    }

    public Room findRoomByOccupants(List<Long> occupantIds) {
        Realm realm = openRealm();
        try {
            RealmResults<Room> rooms = realm.b(Room.class).e();
            Collection<Room> filteredRooms = Collections2.filter(rooms, new RoomOccupantFilter(this, new ArrayList(occupantIds)));
            if (filteredRooms.size() > 0) {
                return realm.a(Iterables.get(filteredRooms, 0));
            }
            return null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public h_2<Void> storeObjects(List<RealmObject> objects) {
            i_2 taskSource = new i_2();
            try(Realm realm = openRealm()) {
                realm.a(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.a(objects, new ImportFlag[0]);
                        taskSource.a((Object) null);
                    }
                });
            } catch (Exception e) {
                taskSource.a(e);
            }
            return taskSource.a();
    }

    public CallRecord getCallRecord(String callId) {
        Realm realm = openRealm();
        try {
            RealmQuery<CallRecord> query = realm.b(CallRecord.class);
            query.a("", callId);
            return query.g();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public String getUserName(Integer userId) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.b(User.class);
            query.a("", userId);
            User user = query.g();
            return user != null ? user.getName() : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Collection<Room> getRoomsByDates(Map<String, Date> roomDates) {
        if (roomDates.isEmpty()) {
            return new ArrayList();
        } else {
            Realm realm = openRealm();
            try {
                RealmQuery<Room> query = realm.b(Room.class);
                for (Map.Entry<String, Date> entry : roomDates.entrySet()) {
                    query.a("", entry.getKey());
                    query.b("date", entry.getValue());
                    if (roomDates.size() > 1) {
                        query.j();
                    }
                }
                return realm.a((Iterable<Room>) query.e());
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }

    public String getDomainIdByUser(int userId) {
        if (userId == 0) {
            return null;
        }
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.b(ServerDomain.class);
            query.a("delete", false);
            query.a("userId", userId);

            ServerDomain serverDomain = query.g();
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
            RealmQuery<Message> query = realm.b(Message.class);
            query.a("senderID", senderId);
            query.b();
            query.a("delete", deleted);
            return realm.a((Iterable<Message>) query.e());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public h_2<Void> setDomainActive(String domain, boolean isActive) {
        i_2 taskSource = new i_2();
        if (TextUtils.isEmpty(domain)) {
            taskSource.a((Object) null);
            return taskSource.a();
        }

        try (Realm realm = openRealm()) {
            realm.a(realmInstance -> {
                RealmQuery<ServerDomain> query = realmInstance.b(ServerDomain.class);
                query.a("delete", false);
                query.b("", domain);
                query.c();
                query.a("selected", true);
                query.j();
                query.a("active", true);
                query.d();
                RealmResults<ServerDomain> activeDomains = query.e();
                boolean hasFavoriteDomain = activeDomains.size() > 0;
                RealmQuery<ServerDomain> updateQuery = realmInstance.b(ServerDomain.class);
                updateQuery.a("", domain);
                ServerDomain item = updateQuery.g();
                if (item != null) {
                    item.setActive(isActive);
                    boolean selected = hasFavoriteDomain && isActive;
                    item.setSelected(selected);
                }

                if (isActive) {
                    return;
                }

                RealmQuery<ServerDomain> activatedQuery = activeDomains.m();
                activatedQuery.a("active", true);
                ServerDomain activatedDomain = activatedQuery.g();
                if (activatedDomain != null) {
                    activatedDomain.setSelected(true);
                } else {
                    RealmQuery<ServerDomain> freeQuery = realmInstance.b(ServerDomain.class);
                    freeQuery.a("delete", false);
                    ServerDomain freeDomain = freeQuery.g();
                    if (freeDomain != null) {
                        freeDomain.setSelected(true);
                    }
                }
            }, () -> {
                taskSource.a((Object) null);
            }, (error) -> {
                taskSource.a(new Exception(error.getMessage()));
            });
        }
        return taskSource.a();
    }

    public List<User> getUsersByTypeAndIds(FriendStatus status, Collection<Long> userIds) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.b(User.class);
            query.a("type", status.toCode());
            if (userIds != null && userIds.size() > 0) {
                query.c();
                for (Long userId : userIds) {
                    query.b("", userId);
                }
                query.d();
            }
            return realm.a((Iterable<com.tellanix.uim.manager.realm.entities.User>) query.e());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Long getUserIdOrDefault(String userName, Long defaultValue) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.b(User.class);
            query.a("name", userName);
            User user = query.g();
            return user == null ? defaultValue : user.getId();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public List<User> getUsersByIds(Long[] userIds) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.b(User.class);
            query.a("", userIds);
            return realm.a((Iterable<com.tellanix.uim.manager.realm.entities.User>) query.e());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public void deleteCallRecords(String callID) {
        Realm realm = openRealm();
        try {
            realm.b(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if (TextUtils.isEmpty(callID)) {
                        realm.b(CallRecord.class).e().c();
                    } else {
                        RealmQuery<CallRecord> query = realm.b(CallRecord.class);
                        query.a("", callID);
                        query.e().c();
                    }
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public h_2<Boolean> setUserFavorite(Long userId, boolean isFavorite) {
        i_2 taskSource = new i_2();
        Realm realm = openRealm();
        try {
            realm.a(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<User> query = realm.b(User.class);
                    query.a("", userId);
                    User user = query.g();
                    if (user != null) {
                        user.setFavorite(isFavorite);
                    }
                }
            }, new Realm.Transaction.b_2() {
                @Override
                public void a() {
                    taskSource.b(isFavorite);
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable throwable) {
                    taskSource.b(!isFavorite);
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return taskSource.a();
    }

    public void setCallEndTime(String callId, Date endDate) {
        Realm realm = openRealm();
        try {
            realm.b(realmInstance -> {
                RealmQuery<CallRecord> query = realmInstance.b(CallRecord.class);
                query.a("", callId);
                CallRecord callRecord = query.g();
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
            RealmQuery<User> query = realm.b(User.class);
            query.a("", userId);
            return query.g() != null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public void setCurrentUserId(Long userId) {
        currentUserId = userId;
    }

    public RealmResults<User> getContacts() {
        RealmQuery<User> query = getUsers().m();
        query.b("type", FriendStatus.Me.toCode());
        query.b("type", FriendStatus.Member.toCode());
        query.b("type", FriendStatus.UnKnown.toCode());
        return query.e();
    }

    public void closeRealm(RealmObject obj) {
        Realm realm = obj.getRealm();
        if (realm != null && !realm.w()) {
            realm.close();
        }
    }

    public void removeOccupant(String roomId, Integer userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Realm realm = openRealm();
                try {
                    realm.a(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmQuery<Room> query = realm.b(Room.class);
                            query.a("", roomId);
                            Room room = query.g();

                            for (Iterator<User> it = room.getOccupants().iterator(); it.hasNext(); ) {
                                User user = it.next();
                                if (user.getId() == userId.intValue()) {
                                    it.remove();
                                }
                            }

                            realm.b(room, new ImportFlag[0]);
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
            realm.a(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<Room> query = realm.b(Room.class);
                    query.a("", roomId);
                    Room room = query.g();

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
        if (FeatureFlags.debugLoggingDisabled) {
            return true;
        } else if (externalId != 0 && externalId != QuickbloxManagerBase.getOrCreate().getCurrentUserId().intValue()) {
            realm = openRealm();
            try {
                RealmQuery<User> query = realm.b(User.class);
                query.a("", externalId);
                query.a("type", (short) FriendStatus.Contact.toCode());
                query.j();
                query.a("type", (short) FriendStatus.Favorite.toCode());
                user = query.g();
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
                    realm.b(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmQuery<Message> query = realm.b(Message.class);
                            query.a("externalID", msgIds);

                            RealmResults<Message> messageResults = query.e();
                            for (Message message : messageResults) {
                                message.setDelete(true);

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
                                        attachment.deleteFromRealm();
                                    }
                                }
                            }
                            messageResults.c();
                        }
                    });
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public User getUser(Long userId) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.b(User.class);
            query.a("", userId);
            User user = query.g();
            return user != null ? realm.a(user) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public List<User> getUsersByType(FriendStatus status) {
        Realm realm = openRealm();
        try {
            RealmQuery<User> query = realm.b(User.class);
            query.a("type", status.toCode());
            AbstractList<User> users = query.e();

            return users.isEmpty() ? new ArrayList() : realm.a((Iterable<User>) users);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public h_2<Attachment> getOrCreateAttachment(String id) {
        i_2 taskSource = new i_2();
        Realm realm = openRealm();
        try {
            RealmQuery<Attachment> query = realm.b(Attachment.class);
            query.a("", id);
            Attachment attachment = query.g();
            if (attachment != null) {
                taskSource.a(realm.a(attachment));
            } else {
                realm.b(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Attachment attachment = realm.a(Attachment.class, id);
                        taskSource.a(realm.a(attachment));
                    }
                });
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return taskSource.a();
    }

    // Counts received, unread messages newer than the last message read in the room
    private int countUnreadMessages(Room room, Message unreadMarkerMessage) {
        if (room.getMessages().size() <= 1 && unreadMarkerMessage != null) {
            return !unreadMarkerMessage.isPerused() ? 1 : 0;
        } else {
            RealmQuery<Message> query = room.getMessages().j();
            query.a("delete", false);
            query.b("senderID", 0);
            query.b("senderID", currentUserId);
            query.a("perused", true);
            query.a("date", Sort.DESCENDING);

            Message lastReadMessage = query.g();
            query = room.getMessages().j();
            query.a("date", lastReadMessage == null ? new Date(App.shared().getInstallTime() / 1000L) : lastReadMessage.getDate());
            query = query.e().m();
            query.a("delete", false);
            query.b("senderID", 0);
            query.b("senderID", currentUserId);
            query.a("perused", false);
            query.a("send", true);

            return query.e().size();
        }
    }

    public void markMessagesPerused(String roomId, String[] msgIds, String field) {
        Realm realm;
        try {
            realm = openRealm();
            try {
                realm.b(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmQuery<Message> query = realm.b(Message.class);
                        query.a(field, msgIds);
                        if (msgIds.length > 0) {
                            query.a(field, msgIds);
                        }
                        RealmResults<Message> messages = query.e().a("dateSentClient", Sort.DESCENDING);

                        RealmQuery<Room> roomQuery = realm.b(Room.class);
                        roomQuery.a("", roomId);
                        Room room = roomQuery.g();

                        if (messages.size() > 0 && room != null) {
                            Message message = messages.d();

                            query = room.getMessages().j();
                            query.a("delete", false);
                            query = query.e().m();
                            query.a("dateSentClient", message.getDateSentClient());
                            query = query.e().m();
                            query.a("perused", false);
                            query = query.e().m();
                            query.a("send", true);

                            for (Message message1 : query.e()) {
                                message1.setPerused(true);
                                message1.setReads(message1.getReads() + 1);
                            }

                            if (room == null) {
                                return;
                            }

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
            e.printStackTrace();
        }

    }

    public ServerDomain getServerDomainByUsers(Collection<Integer> usersIds) {
        return getServerDomainByUserIds(Iterables.toArray(usersIds, Integer.class));
    }

    public ServerDomain getServerDomainByUserIds(Integer[] userIds) {
        Realm realm = openRealm();
        try {
            RealmQuery<ServerDomain> query = realm.b(ServerDomain.class);
            query.a("delete", false);
            query.a("userId", userIds);

            ServerDomain serverDomain = query.g();
            return serverDomain != null ? realm.a(serverDomain) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public void saveCallRecord(String id, long peerId, boolean send, Date date) {
        Realm realm = openRealm();
        try {
            realm.b(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    CallRecord callRecord = new CallRecord();
                    callRecord.setId(id);
                    callRecord.setPeerId(peerId);
                    callRecord.setOutGoing(send);
                    callRecord.setStartAt(date);
                    callRecord.setEndAt(date);
                    callRecord.setPerused(send);
                    realm.b(callRecord);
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
            realm.b((ri) -> {
                JSONObject json = new JSONObject();
                try {
                    json.put("", id);
                    json.put("miss", missed);
                    json.put("perused", !missed);
                    ri.a(CallRecord.class, json);
                } catch (JSONException ignored) {
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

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
