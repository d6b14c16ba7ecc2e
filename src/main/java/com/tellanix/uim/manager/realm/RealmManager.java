/*
 * Keeps one cached manager per account database and adds many caller-facing entry points over the
 * base manager's Realm operations. Static getInstance normalizes the identifier and caches one
 * manager per key. Every account (ServerDomain) row is read or written in the default database
 * through editDomain or getInstance(), whichever manager the caller holds. Each method opens a
 * Realm in try-with-resources, writes inside executeTransaction, and returns detached copies via
 * copyFromRealm so results outlive the closed Realm. Cross-account work (clearData,
 * getRoomRealmIdentifier) walks the stored account rows and fetches each account's manager in
 * turn.
 */
package com.tellanix.uim.manager.realm;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.common.collect.ImmutableSet;
import com.tellanix.uim.call.model.DialogType;
import com.tellanix.uim.quickblox.QuickbloxManager;

import com.tellanix.uim.manager.realm.entities.Attachment;
import com.tellanix.uim.manager.realm.entities.CallRecord;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Newsletter;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.entities.User;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One database per account (realm identifier). The ServerDomain rows, one per account, live in the
 * default database; getInstance() and getInstance("default") both open "default.realm".
 */
public class RealmManager extends BaseRealmManager {
    /**
     * Cache of managers keyed by the normalized identifier, with "" for the default database; only
     * touched inside the synchronized getInstance, and entries are never removed, so a manager
     * lives as long as the process.
     */
    private static final Map<String, RealmManager> managers = new HashMap<>();

    /**
     * Protected so that callers go through getInstance, which keeps a single manager per database.
     */
    protected RealmManager(String realmName) {
        super(realmName);
    }

    /**
     * Synchronized so two threads asking for a new key at once cannot both create a manager and
     * overwrite each other's map entry.
     */
    public static synchronized RealmManager getInstance(String realmIdentifier) {
        // "default" and no identifier are the same database, default.realm
        String key = realmIdentifier == null || "default".equals(realmIdentifier) ? "" : realmIdentifier;
        RealmManager manager = managers.get(key);
        if (manager == null) {
            manager = new RealmManager(key);
            managers.put(key, manager);
        }
        return manager;
    }

    /**
     * Passing "" hits the same cache entry as null or "default".
     */
    public static RealmManager getInstance() {
        return getInstance("");
    }

    public static RealmManager getDefault() {
        return getInstance();
    }

    /**
     * This and the following static methods up to getUserStore only delegate to getInstance, so
     * each returns the same cached manager for a given identifier.
     */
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

    /**
     * Same as open(): it returns openRealm's Realm, so the caller has the same duty to close it.
     */
    public Realm getRealm() {
        return openRealm();
    }

    /**
     * Deletes this account's chats, contacts and call records; the account rows stay.
     */
    public void clear() {
        // The six deletions run in one transaction; Realm cancels the transaction when the lambda
        // throws, so a failure leaves every type as it was.
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> {
                // ServerDomain is left out of this list, which is why clearing the default
                // database (as clearData does first) keeps the account rows.
                for (Class<? extends io.realm.RealmModel> type : new Class[]{Attachment.class, Message.class,
                        Room.class, User.class, CallRecord.class, Newsletter.class}) {
                    r.where(type).findAll().deleteAllFromRealm();
                }
            });
        }
    }

    // ---- accounts (ServerDomain rows in the default database) ----------------------------------

    private interface DomainEdit {
        /**
         * One change to an account row, applied by editDomain inside its write transaction.
         */
        void apply(ServerDomain domain);
    }

    /**
     * Upsert of an account row: finds the row by id or creates it, then applies the edit in the
     * same transaction; it always works on the default database, and exceptions from the edit
     * propagate after Realm cancels the transaction.
     */
    private static void editDomain(String domainId, DomainEdit edit) {
        try (Realm realm = getInstance().openRealm()) {
            realm.executeTransaction(r -> {
                ServerDomain domain = r.where(ServerDomain.class).equalTo("id", domainId).findFirst();
                if (domain == null) {
                    // createObject with a key value gives the new row domainId as its primary key;
                    // its other fields keep their defaults until the edit sets them.
                    domain = r.createObject(ServerDomain.class, domainId);
                }
                edit.apply(domain);
            });
        }
    }

    /**
     * Each single-field saver below is an upsert, so saving one field for an unknown id creates a
     * row with only that field filled in.
     */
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

    /**
     * Reads from the default database, where all account rows live, whichever manager the caller
     * is using.
     */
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
        // The cast keeps the low 32 bits of the stored long; 0 stands for "no account row".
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
            // "delete" is a soft-delete flag, so removed accounts stay stored but are filtered out
            // here.
            query.equalTo("delete", false);
            if (activeOnly) {
                query.equalTo("active", true);
            }
            query.sort("createAt", Sort.ASCENDING);
            // The copies are detached because the Realm closes when the try block ends; changing
            // them does not touch the database.
            return realm.copyFromRealm(query.findAll());
        }
    }

    /**
     * The first account not deleted, narrowed to active and/or selected ones; null when none.
     */
    public static ServerDomain getServerDomain(boolean active, boolean selected) {
        // Example: active false and selected true returns the oldest non-deleted selected account,
        // whether or not it is active.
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
            // Copied before the Realm closes at the end of the try.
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
     * Marks the users removed, or with false takes the mark off; the rows keep their names
     * (RetrieveUserWork restores a stored user before giving it the pushed status).
     */
    public void removeUsers(Integer[] userIds, boolean removed) {
        setUsersDeleted(userIds, removed);
    }

    public void updateUsers(Integer[] userIds, FriendStatus status) {
        updateUsers(userIds, status, null);
    }

    /**
     * Gives the users the status (creating those not stored yet) and undeletes them; callback gets
     * whether the write succeeded.
     */
    public void updateUsers(Integer[] userIds, FriendStatus status, Function1<Boolean, Unit> callback) {
        // A lambda cannot assign this local, so failure is recorded by catching around the whole
        // transaction, including a RuntimeException from opening the Realm.
        boolean success = true;
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> {
                for (Integer userId : userIds) {
                    User user = r.where(User.class).equalTo("id", userId).findFirst();
                    if (user == null) {
                        // A user not yet stored is created with its id as primary key and the id
                        // as a placeholder name, e.g. user 42 is named "42".
                        user = r.createObject(User.class, userId);
                        user.setName(String.valueOf(userId));
                    }
                    // an invitation that comes after the friendship's accept leaves the contact one
                    if (status != FriendStatus.Invite || user.getType() != FriendStatus.Contact.toCode()) {
                        user.setType(status);
                    }
                    // Always undeletes; because isBlocked reads this same flag, giving a user a
                    // status also unblocks it.
                    user.setDelete(false);
                }
            });
        } catch (RuntimeException e) {
            success = false;
        }
        if (callback != null) {
            // Runs after the Realm has closed, on the calling thread, with false only if a
            // RuntimeException was caught.
            callback.invoke(success);
        }
    }

    /**
     * Users among userIds whose status is from get the status to; with onlyListed false, every user
     * with status from that is not listed changes instead.
     */
    public void changeUserStatus(FriendStatus from, FriendStatus to, Integer[] userIds, boolean onlyListed) {
        // Example: from Invite, to Contact, userIds [5]: with onlyListed true only user 5 changes
        // if it is an invite; with onlyListed false every invite except user 5 becomes a contact.
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> {
                // Users are matched on the numeric code of the from status, the same code
                // updateUsers compares with Contact.toCode().
                RealmQuery<User> query = r.where(User.class).equalTo("type", from.toCode());
                for (User user : query.findAll()) {
                    boolean listed = false;
                    for (Integer id : userIds) {
                        // The null check avoids unboxing a null Integer; the int id is widened to
                        // compare with the user's id.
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

    // ---- account state and accounts, by the callers' names -------------------------------------

    private static final AccountState accountState = new AccountState();

    /**
     * The account-state store: activation, login and authorization of each account, kept on its
     * ServerDomain row.
     */
    public static AccountState shared() {
        return accountState;
    }

    /**
     * Static nested state holder exposed by shared(); its authorization and login flags are
     * written to the account rows in the default database through editDomain, so they survive
     * restarts.
     */
    public static class AccountState {
        /**
         * Push times live only in memory and are lost with the process.
         */
        private final Map<String, Date> pushSent = new HashMap<>();

        public boolean isActivated(String domainId) {
            ServerDomain domain = findServerDomain(domainId);
            return domain != null && domain.isActive();
        }

        /**
         * Remembers when the account last sent a push.
         */
        public synchronized void markPushSent(String domainId) {
            pushSent.put(domainId, new Date());
        }

        public void setAuthorized(String domainId, boolean authorized) {
            // Authorization is stored as the row's verification flag.
            editDomain(domainId, domain -> domain.setVerification(authorized));
        }

        public void setLoggedIn(String domainId, boolean loggedIn) {
            // Login is stored as the active flag, so isActivated and getServerDomains(true)
            // reflect the login state.
            editDomain(domainId, domain -> domain.setActive(loggedIn));
        }
    }

    public static void setUnauthorized(String domainId, boolean unauthorized) {
        // Inverts the flag: unauthorized true stores verification false.
        shared().setAuthorized(domainId, !unauthorized);
    }

    /**
     * Selects the account; selecting one unselects the others.
     */
    public static void selectDomain(String domainId, boolean selected) {
        // domainId must not be null. Every row is scanned, deleted ones included; selecting one
        // unselects all others, so at most one row stays selected, while unselecting changes only
        // the named row. An unknown id creates no row, unlike editDomain.
        try (Realm realm = getInstance().openRealm()) {
            realm.executeTransaction(r -> {
                for (ServerDomain domain : r.where(ServerDomain.class).findAll()) {
                    if (domainId.equals(domain.getId())) {
                        domain.setSelected(selected);
                    } else if (selected) {
                        domain.setSelected(false);
                    }
                }
            });
        }
    }

    public static void setPreset(String domainId, boolean preset) {
        selectDomain(domainId, preset);
    }

    /**
     * Stores an account row with its server, user and credentials, then tells callback whether the
     * write succeeded.
     */
    public static void saveServerDomain(String domainId, String host, int userId, String account, String password,
                                        String displayName, boolean active, boolean selected,
                                        Function1<Boolean, Unit> callback) {
        // The int user id is widened to long; a negative id is stored as given.
        storeDomain(domainId, host, (long) userId, account, password, displayName, active, selected, callback);
    }

    public static void addRealm(String domainId, String host, String userId, String account, String password,
                                String displayName, boolean active, boolean selected, Function1<Boolean, Unit> callback) {
        // A null or empty userId becomes null, which keeps the stored user id; a non-numeric
        // string throws NumberFormatException here, before storeDomain, so it reaches the caller
        // instead of the callback.
        storeDomain(domainId, host, TextUtils.isEmpty(userId) ? null : Long.valueOf(userId), account, password,
                displayName, active, selected, callback);
    }

    /**
     * These overloads share a name with the base's no-argument openRealm but only store an account
     * row; they open nothing for the caller.
     */
    public void openRealm(String domainId, String host, Integer userId, String account, String password,
                          String displayName, boolean active, boolean selected) {
        openRealm(domainId, host, userId, account, password, displayName, active, selected, null);
    }

    public void openRealm(String domainId, String host, Integer userId, String account, String password,
                          String displayName, boolean active, boolean selected, Function1<Boolean, Unit> callback) {
        storeDomain(domainId, host, userId == null ? null : userId.longValue(), account, password, displayName,
                active, selected, callback);
    }

    /**
     * Writes all fields in one editDomain transaction: a null account, password or name overwrites
     * the stored value, a null userId keeps it, and clearing delete revives a removed account.
     * selected is set without unselecting other rows, unlike selectDomain.
     */
    private static void storeDomain(String domainId, String host, Long userId, String account, String password,
                                    String displayName, boolean active, boolean selected,
                                    Function1<Boolean, Unit> callback) {
        boolean success = true;
        try {
            editDomain(domainId, domain -> {
                domain.setDomain(host);
                if (userId != null) {
                    domain.setUserId(userId);
                }
                domain.setAccount(account);
                domain.setPassword(password);
                domain.setDisplayName(displayName);
                domain.setActive(active);
                domain.setSelected(selected);
                domain.setDelete(false);
            });
        } catch (RuntimeException e) {
            success = false;
        }
        if (callback != null) {
            callback.invoke(success);
        }
    }

    /**
     * The account row is made on the first login, so its creation time is the first login's.
     */
    public void updateLastLogin(String domainId, Date date) {
        // An empty edit runs editDomain's find-or-create, so a missing row is created and an
        // existing one is left unchanged.
        editDomain(domainId, domain -> {
        });
    }

    /**
     * When the account with this e-mail was first stored; null when it never was.
     */
    public static Date getFirstInstall(String email) {
        // Matches on the account field and includes deleted rows, since there is no delete filter.
        try (Realm realm = getInstance().openRealm()) {
            ServerDomain domain = realm.where(ServerDomain.class).equalTo("account", email).findFirst();
            return domain != null ? domain.getCreateAt() : null;
        }
    }

    public static List<ServerDomain> getEnabledDomains() {
        return getServerDomains(true);
    }

    public static RealmManager getDomainStore() {
        return getInstance();
    }

    public String findDomainId(int userId) {
        return getDomainIdByUser(userId);
    }

    public static String getDomainId(int userId) {
        return getInstance().getDomainIdByUser(userId);
    }

    public String getRealmIdentifier(int userId) {
        return getDomainIdByUser(userId);
    }

    /**
     * The account whose database holds the room; null when none does.
     */
    public static String getRoomRealmIdentifier(String roomId) {
        // Checks the non-deleted accounts oldest first, opening each account's database in turn,
        // and returns the first account whose database has the room.
        for (ServerDomain domain : getServerDomains()) {
            if (getInstance(domain.getId()).hasRoom(roomId)) {
                return domain.getId();
            }
        }
        return null;
    }

    public static int getUserId(String domainId) {
        return getQbUserId(domainId);
    }

    public static int getCurrentUserId(String domainId) {
        return getQbUserId(domainId);
    }

    public static int getChatId(String domainId) {
        return getQbUserId(domainId);
    }

    public Long getUserIdByRealmIdentifier(String domainId) {
        return getDomainUserId(domainId);
    }

    /**
     * The user id of the account stored under the device uuid; 0 when there is none.
     */
    public Long getUserIdByUuid(String uuid) {
        // Queries the ServerDomain rows of this manager's own database, matching the uuid against
        // the account field.
        try (Realm realm = openRealm()) {
            ServerDomain domain = realm.where(ServerDomain.class).equalTo("account", uuid).findFirst();
            return domain != null ? domain.getUserId() : 0L;
        }
    }

    /**
     * The SDK parameters the account got at login; null once it logged out.
     */
    public String getToken(String domainId) {
        // Uses the base manager's instance lookup of the account row.
        ServerDomain domain = getServerDomain(domainId);
        return domain != null ? domain.getSdkParameter() : null;
    }

    public String ownExtensionFor(String domainId) {
        return getDomainAccount(domainId);
    }

    public ServerDomain findLocalUser(Integer[] userIds) {
        return getServerDomainByUserIds(userIds);
    }

    public ServerDomain findLocalUser(Collection<Integer> userIds) {
        return getServerDomainByUsers(userIds);
    }

    /**
     * Deletes the chats, contacts and call records of every account.
     */
    public static void clearData() {
        // The default database is cleared first; its account rows survive, so the loop still finds
        // every non-deleted account. Databases of deleted accounts are not cleared.
        getInstance().clear();
        for (ServerDomain domain : getServerDomains()) {
            getInstance(domain.getId()).clear();
        }
    }

    /**
     * Unlike clearAll, which clears only this manager's database, this clears the default database
     * and every non-deleted account's.
     */
    public void clearLocalData() {
        clearData();
    }

    public void clearAll() {
        clear();
    }

    public void exportData() {
        deleteRealmFile();
    }

    public void exportDatabase() {
        deleteRealmFile();
    }

    public Realm getRealmInstance() {
        return openRealm();
    }

    // ---- users ----------------------------------------------------------------------------------

    public static User getUserById(int userId) {
        // Reads the default database. An int argument picks this static overload over the instance
        // getUserById(long), even when called through an account's manager, because int is the
        // more specific match.
        return getInstance().getUser((long) userId);
    }

    public User getUser(Integer userId) {
        // userId must not be null; longValue() on null throws.
        return getUser(userId.longValue());
    }

    public User userById(long userId) {
        return getUser(userId);
    }

    public User findUser(Integer userId) {
        return getUser(userId.longValue());
    }

    public User localUser() {
        return getCurrentUser();
    }

    public User getFirstUser(FriendStatus status) {
        return getUserByType(status);
    }

    public List<User> getUsers(FriendStatus status) {
        return getUsersByType(status);
    }

    public List<User> getUsersByStatus(FriendStatus status) {
        return getUsersByType(status);
    }

    public List<User> findUsers(Integer[] userIds) {
        return getUsersByIntegerIds(userIds);
    }

    public List<User> findUsers(Long[] userIds) {
        return getUsersByIds(userIds);
    }

    public RealmResults<User> findAllUsers() {
        return getUsers();
    }

    public Task<User> fetchUser(Integer userId) {
        return getOrCreateUser(userId);
    }

    public Long findUserId(String userName, Long defaultValue) {
        return getUserIdOrDefault(userName, defaultValue);
    }

    public String getContactName(int userId) {
        return getUserName(userId);
    }

    public void deleteUsers(Integer[] userIds) {
        try (Realm realm = openRealm()) {
            // Removes the rows outright, unlike setUsersDeleted, which only flips the flag and
            // lets the rows be restored.
            realm.executeTransaction(r -> r.where(User.class).in("id", userIds).findAll().deleteAllFromRealm());
        }
    }

    public void setUsersDeleted(Integer[] userIds, boolean deleted) {
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> {
                // Ids that are not stored are ignored, and no rows are created.
                for (User user : r.where(User.class).in("id", userIds).findAll()) {
                    user.setDelete(deleted);
                }
            });
        }
    }

    /**
     * A user is blocked while its row is marked deleted.
     */
    public boolean isBlocked(int userId) {
        try (Realm realm = openRealm()) {
            // The same delete flag that removeUsers and setUsersDeleted set, so removed users
            // count as blocked.
            return realm.where(User.class).equalTo("id", userId).equalTo("delete", true).findFirst() != null;
        }
    }

    public void setMyUserId(Long userId) {
        setCurrentUserId(userId);
    }

    public Task<Boolean> updateFavorite(long userId, boolean favorite) {
        return setUserFavorite(userId, favorite);
    }

    /**
     * The room's occupants (its members list; ContactAdapter passes the room id); empty when the
     * room is not stored.
     */
    public List<User> searchContacts(String roomId) {
        return getRoomUsers(roomId);
    }

    // ---- rooms ----------------------------------------------------------------------------------

    public RealmResults<Room> rooms() {
        return getRooms();
    }

    public RoomTable getRoomTable() {
        // Each call returns a new inner RoomTable bound to this manager, so its queries run on
        // this account's database.
        return new RoomTable();
    }

    public RoomTable getDatabase() {
        return new RoomTable();
    }

    public RoomTable queries() {
        return new RoomTable();
    }

    /**
     * A fresh query over this account's rooms, under the names its callers use.
     */
    public class RoomTable {
        public RealmQuery<Room> getQuery() {
            // Builds a new query from getRooms() on every call, so each caller gets a query of its
            // own.
            return getRooms().where();
        }

        public RealmQuery<Room> whereRooms() {
            return getQuery();
        }

        public RealmQuery<Room> roomQuery() {
            return getQuery();
        }
    }

    public boolean roomExists(String roomId) {
        return hasRoom(roomId);
    }

    public boolean hasDialog(String roomId) {
        return hasRoom(roomId);
    }

    public List<Room> getRoomsByIds(String[] messageIds) {
        return getRoomsByMessageIds(messageIds);
    }

    public Collection<Room> findRoomsUpdatedSince(Map<String, Date> roomDates) {
        return getRoomsByDates(roomDates);
    }

    public Room findRoomByUserIds(List<Long> occupantIds) {
        return findRoomByOccupants(occupantIds);
    }

    public void updateRooms(List<String> roomIds) {
        restoreRooms(roomIds);
    }

    /**
     * The room's occupant ids, without the current user unless withSelf; null when the room is not
     * stored.
     */
    public Set<Integer> getRoomOccupantIds(String roomId, boolean withSelf) {
        // Example: occupants {1, 2, 7} with current user 7 gives {1, 2} without self and {1, 2, 7}
        // with it; with no stored Me user nobody is left out.
        Room room = getRoom(roomId);
        if (room == null) {
            return null;
        }
        // The current user is the one whose type is Me.
        User current = getUserByType(FriendStatus.Me);
        Set<Integer> ids = new HashSet<>();
        for (User user : room.getOccupants()) {
            if (withSelf || current == null || user.getId() != current.getId()) {
                // Occupant ids are narrowed from long to int.
                ids.add((int) user.getId());
            }
        }
        return ids;
    }

    public Set<Integer> getRoomMemberIds(String roomId, boolean withSelf) {
        return getRoomOccupantIds(roomId, withSelf);
    }

    public List<User> getRoomUsers(String roomId) {
        Room room = getRoom(roomId);
        return room != null ? new ArrayList<>(room.getOccupants()) : new ArrayList<>();
    }

    /**
     * The first room of the type whose occupants, the current user left out unless withSelf, are
     * exactly userIds; null when none is.
     */
    public Room findRoom(Collection<Integer> userIds, DialogType type, boolean withSelf) {
        // Comparison is by set, so order and duplicates in userIds do not matter.
        Set<Integer> wanted = new HashSet<>(userIds);
        User current = getUserByType(FriendStatus.Me);
        try (Realm realm = openRealm()) {
            // The room type is stored as the DialogType's string form.
            for (Room room : realm.where(Room.class).equalTo("type", type.toString()).findAll()) {
                Set<Integer> ids = new HashSet<>();
                for (User user : room.getOccupants()) {
                    if (withSelf || current == null || user.getId() != current.getId()) {
                        ids.add((int) user.getId());
                    }
                }
                // Example: userIds [3], Private, withSelf false matches a private room whose
                // occupants are {3, me}.
                if (ids.equals(wanted)) {
                    // Copied before try-with-resources closes the Realm.
                    return realm.copyFromRealm(room);
                }
            }
        }
        return null;
    }

    public Room findExactRoom(Set<Integer> occupantIds, DialogType type) {
        return findRoom(occupantIds, type, true);
    }

    public Room findPrivateRoom(List<Long> userIds) {
        Set<Integer> ids = new HashSet<>();
        for (Long id : userIds) {
            ids.add(id.intValue());
        }
        // withSelf is true, so userIds must include the current user to match a room the current
        // user is in.
        return findRoom(ids, DialogType.Private, true);
    }

    /**
     * The private rooms with these users when one of them is an account of this device (a call to
     * it can't be made from here); null otherwise.
     */
    public ImmutableSet<Room> findCallRoom(Integer[] userIds) {
        // Only proceeds when one of the ids belongs to an account of this device; otherwise the
        // result is null rather than empty.
        if (getServerDomainByUserIds(userIds) == null) {
            return null;
        }
        Set<Room> rooms = new HashSet<>();
        for (Integer userId : userIds) {
            // For each user, looks for the private room whose only other occupant is that user;
            // the set drops repeats.
            Room room = findRoom(ImmutableSet.of(userId), DialogType.Private, false);
            if (room != null) {
                rooms.add(room);
            }
        }
        // Empty, not null, when an account matched but no such rooms are stored.
        return ImmutableSet.copyOf(rooms);
    }

    public void setRoomsDeleted(String[] roomIds, boolean deleted) {
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> {
                for (Room room : r.where(Room.class).in("id", roomIds).findAll()) {
                    // as restoreRooms: only a deleted room is restored; a new one keeps its first sync's date
                    if (!deleted && !room.isDelete()) continue;
                    room.setDelete(deleted);
                    // deleteDate holds the hide time in milliseconds and is reset to 0 on restore.
                    room.setDeleteDate(deleted ? System.currentTimeMillis() : 0L);
                }
            });
        }
    }

    public void hideRooms(String[] roomIds) {
        hideRooms(roomIds, true);
    }

    /**
     * Hides the rooms (marks them deleted, keeping them for a later restore), or shows them again
     * (ContactPersonalDetailsFragment unhides the private room it opens).
     */
    public void hideRooms(String[] roomIds, boolean hidden) {
        setRoomsDeleted(roomIds, hidden);
    }

    /**
     * Marks the rooms removed, or with false lists a removed room again (ReceiveInviteRoomWork: an
     * invitation to a stored room).
     */
    public void removeDialogs(String[] roomIds, boolean removed) {
        setRoomsDeleted(roomIds, removed);
    }

    public void setKnockBy(String roomId, int userId) {
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> {
                // A missing room is ignored without error; updateLastMessageDate behaves the same
                // way.
                Room room = r.where(Room.class).equalTo("id", roomId).findFirst();
                if (room != null) {
                    room.setKnockBy(userId);
                }
            });
        }
    }

    public void updateLastMessageDate(String roomId, Date date) {
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> {
                Room room = r.where(Room.class).equalTo("id", roomId).findFirst();
                if (room != null) {
                    room.setDate(date);
                }
            });
        }
    }

    public int countUnread(String[] roomIds) {
        try (Realm realm = openRealm()) {
            // Ids that are not stored add nothing, and Realm's sum gives 0 when nothing matches.
            return realm.where(Room.class).in("id", roomIds).findAll().sum("unreadMessages").intValue();
        }
    }

    public static int getUnreadMessageCount() {
        // Counts in the default database only.
        return getInstance().getUnreadCount();
    }

    // ---- messages -------------------------------------------------------------------------------

    public RealmResults<Message> messages() {
        return getMessages();
    }

    public List<Message> getMessages(long senderId, boolean deleted) {
        return getMessagesBySender(senderId, deleted);
    }

    /**
     * A copy of the stored message, or a new unsaved one with this id (a message coming from the server for
     * the first time is filled in and saved by the caller).
     */
    public Message getMessage(String messageId) {
        try (Realm realm = openRealm()) {
            Message message = realm.where(Message.class).equalTo("id", messageId).findFirst();
            // The new Message is unmanaged; nothing is stored until the caller saves it.
            return message != null ? realm.copyFromRealm(message) : new Message(messageId);
        }
    }

    public Message findMessage(String roomId) {
        return getLatestMessage(roomId);
    }

    /**
     * The room's messages that are not deleted, newest first.
     */
    public static List<Message> findMessages(String roomId) {
        try (Realm realm = getInstance().openRealm()) {
            // Filters on the linked room's id and reads the default database only, since the
            // method is static.
            RealmQuery<Message> query = realm.where(Message.class).equalTo("room.id", roomId).equalTo("delete", false);
            return realm.copyFromRealm(query.findAll().sort("date", Sort.DESCENDING));
        }
    }

    /**
     * The room's messages from others that are still unread.
     */
    public static List<Message> getLatestMessages(String roomId) {
        // Uses the default database's manager.
        return getInstance().getPendingMessages(roomId);
    }

    public boolean hasMessages(String[] externalIds) {
        try (Realm realm = openRealm()) {
            // True as soon as any one of the external ids is stored.
            return realm.where(Message.class).in("externalID", externalIds).findFirst() != null;
        }
    }

    public Task<Void> save(RealmObject object) {
        return storeObject(object);
    }

    public Task<Void> saveMessages(Collection<QuickbloxManager.RoomMessageHolder> holders) {
        return storeMessages(holders);
    }

    public void markMessagesRead(String roomId, String[] ids, String field) {
        markMessagesPerused(roomId, ids, field);
    }

    public void markMessagesDeleting(String[] externalIds) {
        markMessagesDeleted(externalIds);
    }

    public void deleteMessages(String[] externalIds) {
        deleteMessagesWithAttachments(externalIds);
    }

    /**
     * Newsletters are read once opened; a read one leaves the chat list.
     */
    public void markNewsletterRead(String newsletterId) {
        try (Realm realm = openRealm()) {
            realm.executeTransaction(r -> {
                Newsletter newsletter = r.where(Newsletter.class).equalTo("id", newsletterId).findFirst();
                if (newsletter != null) {
                    // Reading reuses the delete flag, so a read newsletter is kept as a row but
                    // marked deleted.
                    newsletter.setDelete(true);
                }
            });
        }
    }

    // ---- call records ---------------------------------------------------------------------------

    public void saveCall(String callId, long peerId, boolean outGoing, Date date) {
        // Call-record methods below delegate to the base manager's call-record operations;
        // updateCallRecord and updateCallStatus are the same operation.
        saveCallRecord(callId, peerId, outGoing, date);
    }

    public void setCallEndDate(String callId, Date date) {
        setCallEndTime(callId, date);
    }

    public void updateCallRecord(String callId, boolean missed) {
        saveMissedCall(callId, missed);
    }

    public void updateCallStatus(String callId, boolean missed) {
        saveMissedCall(callId, missed);
    }

    public void deleteRecords(String callId) {
        deleteCallRecords(callId);
    }
}
