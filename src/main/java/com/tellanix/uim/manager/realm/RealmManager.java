package com.tellanix.uim.manager.realm;

import android.text.TextUtils;

import com.tellanix.uim.manager.realm.entities.Attachment;
import com.tellanix.uim.manager.realm.entities.CallRecord;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Newsletter;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.entities.User;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One database per account (realm identifier). The ServerDomain rows, one per account, live in the
 * default database; getInstance() and getInstance("default") both open "default.realm".
 */
public class RealmManager extends BaseRealmManager {
    private static final Map<String, RealmManager> managers = new HashMap<>();

    protected RealmManager(String realmName) {
        super(realmName);
    }

    public static synchronized RealmManager getInstance(String realmIdentifier) {
        String key = realmIdentifier == null ? "" : realmIdentifier;
        RealmManager manager = managers.get(key);
        if (manager == null) {
            manager = new RealmManager(key);
            managers.put(key, manager);
        }
        return manager;
    }

    public static RealmManager getInstance() {
        return getInstance("");
    }

    public static RealmManager getDefault() {
        return getInstance();
    }

    public static RealmManager shared(String realmIdentifier) {
        return getInstance(realmIdentifier);
    }

    public static RealmManager getRealm(String realmIdentifier) {
        return getInstance(realmIdentifier);
    }

    public static RealmManager getDataFor(String realmIdentifier) {
        return getInstance(realmIdentifier);
    }

    public static RealmManager getRepository(String realmIdentifier) {
        return getInstance(realmIdentifier);
    }

    public static RealmManager getRealmManagerFor(String realmIdentifier) {
        return getInstance(realmIdentifier);
    }

    public static RealmManager forAccount(String realmIdentifier) {
        return getInstance(realmIdentifier);
    }

    public static RealmManager forRealm(String realmIdentifier) {
        return getInstance(realmIdentifier);
    }

    public static RealmManager contactsFor(String realmIdentifier) {
        return getInstance(realmIdentifier);
    }

    public static RealmManager getUserStore(String realmIdentifier) {
        return getInstance(realmIdentifier);
    }

    /**
     * A Realm on this account's database; the caller closes it.
     */
    public Realm open() {
        return openRealm();
    }

    public Realm getRealm() {
        return openRealm();
    }

    /**
     * Deletes this account's chats, contacts and call records; the account rows stay.
     */
    public void clear() {
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> {
                for (Class<? extends io.realm.RealmModel> type : new Class[]{Attachment.class, Message.class,
                        Room.class, User.class, CallRecord.class, Newsletter.class}) {
                    r.where(type).findAll().deleteAllFromRealm();
                }
            });
        }
    }

    // ---- accounts (ServerDomain rows in the default database) ----------------------------------

    private interface DomainEdit {
        void apply(ServerDomain domain);
    }

    private static void editDomain(String domainId, DomainEdit edit) {
        try (Realm realm = getInstance().openRealm()) {
            realm.executeTransaction(r -> {
                ServerDomain domain = r.where(ServerDomain.class).equalTo("id", domainId).findFirst();
                if (domain == null) {
                    domain = r.createObject(ServerDomain.class, domainId);
                }
                edit.apply(domain);
            });
        }
    }

    public static void saveAccount(String domainId, String account) {
        editDomain(domainId, domain -> domain.setAccount(account));
    }

    public static void savePassword(String domainId, String password) {
        editDomain(domainId, domain -> domain.setPassword(password));
    }

    public static void saveAlias(String domainId, String alias) {
        editDomain(domainId, domain -> domain.setAlias(alias));
    }

    public static void setAlias(String domainId, String alias) {
        saveAlias(domainId, alias);
    }

    public static void saveSdkParameter(String domainId, String sdkParameter) {
        editDomain(domainId, domain -> domain.setSdkParameter(sdkParameter));
    }

    public static void saveUserId(String domainId, long userId) {
        editDomain(domainId, domain -> domain.setUserId(userId));
    }

    public static ServerDomain findServerDomain(String domainId) {
        return getInstance().getServerDomain(domainId);
    }

    public static ServerDomain findDomainById(String domainId) {
        return findServerDomain(domainId);
    }

    public static String getAlias(String domainId) {
        ServerDomain domain = findServerDomain(domainId);
        return domain != null ? domain.getAlias() : null;
    }

    public static int getQbUserId(String domainId) {
        ServerDomain domain = findServerDomain(domainId);
        return domain != null ? (int) domain.getUserId() : 0;
    }

    public static List<ServerDomain> getServerDomains() {
        return getServerDomains(false);
    }

    /**
     * The accounts not deleted, oldest first; only the active ones when activeOnly.
     */
    public static List<ServerDomain> getServerDomains(boolean activeOnly) {
        try (Realm realm = getInstance().openRealm()) {
            RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
            query.equalTo("delete", false);
            if (activeOnly) {
                query.equalTo("active", true);
            }
            query.sort("createAt", Sort.ASCENDING);
            return realm.copyFromRealm(query.findAll());
        }
    }

    /**
     * The first account not deleted, narrowed to active and/or selected ones; null when none.
     */
    public static ServerDomain getServerDomain(boolean active, boolean selected) {
        try (Realm realm = getInstance().openRealm()) {
            RealmQuery<ServerDomain> query = realm.where(ServerDomain.class);
            query.equalTo("delete", false);
            if (active) {
                query.equalTo("active", true);
            }
            if (selected) {
                query.equalTo("selected", true);
            }
            query.sort("createAt", Sort.ASCENDING);
            ServerDomain domain = query.findFirst();
            return domain != null ? realm.copyFromRealm(domain) : null;
        }
    }

    public static ServerDomain getDomain(boolean active, boolean selected) {
        return getServerDomain(active, selected);
    }

    // ---- users ----------------------------------------------------------------------------------

    public boolean containsUser(int userId) {
        return hasUser(userId);
    }

    /**
     * Deletes the users, or only marks them deleted when markOnly.
     */
    public void removeUsers(Integer[] userIds, boolean markOnly) {
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> {
                for (User user : r.where(User.class).in("id", userIds).findAll()) {
                    if (markOnly) {
                        user.setDelete(true);
                    } else {
                        user.deleteFromRealm();
                    }
                }
            });
        }
    }

    public void updateUsers(Integer[] userIds, FriendStatus status) {
        updateUsers(userIds, status, null);
    }

    /**
     * Gives the users the status (creating those not stored yet) and undeletes them; callback gets
     * whether the write succeeded.
     */
    public void updateUsers(Integer[] userIds, FriendStatus status, Function1<Boolean, Unit> callback) {
        boolean success = true;
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> {
                for (Integer userId : userIds) {
                    User user = r.where(User.class).equalTo("id", userId).findFirst();
                    if (user == null) {
                        user = r.createObject(User.class, userId);
                        user.setName(String.valueOf(userId));
                    }
                    user.setType(status);
                    user.setDelete(false);
                }
            });
        } catch (RuntimeException e) {
            success = false;
        }
        if (callback != null) {
            callback.invoke(success);
        }
    }

    /**
     * Users among userIds whose status is from get the status to; with onlyListed false, every user
     * with status from that is not listed changes instead.
     */
    public void changeUserStatus(FriendStatus from, FriendStatus to, Integer[] userIds, boolean onlyListed) {
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> {
                RealmQuery<User> query = r.where(User.class).equalTo("type", from.toCode());
                for (User user : query.findAll()) {
                    boolean listed = false;
                    for (Integer id : userIds) {
                        listed |= id != null && id == user.getId();
                    }
                    if (listed == onlyListed) {
                        user.setType(to);
                    }
                }
            });
        }
    }

    public User getUserById(long userId) {
        return getUser(userId);
    }

    public boolean hasRoom(String roomId) {
        return getRoom(roomId) != null;
    }
}
