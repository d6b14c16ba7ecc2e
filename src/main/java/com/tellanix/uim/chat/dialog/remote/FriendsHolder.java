/*
 * Keeps the chat contact list in step with the QuickBlox roster and reports changes to a single
 * ContactsCallback. start() clears the pending-id lists, takes the roster in mutual subscription
 * mode, registers this object as roster listener, and then loads every roster user. Roster events
 * fetch the affected users and feed them to dispatchRosterChanges, which sorts them by entry type
 * and status into lists for the callback. invitedIds and requestedIds carry state between events,
 * so a user can move from pending to added or confirmed. Full name and avatar changes fetch the
 * user, change it and save it through helper callbacks that settle a returned task.
 */
package com.tellanix.uim.chat.dialog.remote;

import android.os.Bundle;
import android.util.Log;

import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.call.model.AsyncResult;
import com.tellanix.uim.chat.callback.ContactsCallback;
import com.tellanix.uim.manager.exception.FetchException;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.quickblox.chat.model.QBPresence;
import com.quickblox.chat.model.QBRosterEntry;
import com.quickblox.users.model.QBUser;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.quickblox.chat.listeners.QBRosterListener;
import com.quickblox.chat.listeners.QBSubscriptionListener;
import com.quickblox.chat.QBRoster;
import com.quickblox.core.exception.QBResponseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.Dispatchers;

import org.jivesoftware.smack.roster.packet.RosterPacket;

public class FriendsHolder extends BlobDownloader
        implements QBRosterListener {
    /**
     * Null until start() runs. The roster methods below dereference it, so they need start() to
     * have been called first.
     */
    private QBRoster roster;
    /**
     * Receiver of every change report. Each report checks it for null first, and stop() clears it.
     */
    private ContactsCallback listener;

    /**
     * Ids of users who sent this account a subscription request, filled in subscriptionRequested.
     * A later to or both entry for such an id is reported as an added contact instead of a plain
     * detail sync.
     */
    private List<Integer> invitedIds = new ArrayList<>();
    /**
     * Ids of users already seen with type none and a subscribe status. A later none entry without
     * that status turns them into confirmed users, and a later to or both entry turns them into
     * added contacts.
     */
    private List<Integer> requestedIds = new ArrayList<>();

    /**
     * Collects the user id of every roster entry and fetches those users in one request. With no
     * roster, or an empty roster, the task fails with FetchException and no request is sent.
     */
    public Task<List<QBUser>> refreshContacts() {

        Log.i("QBFriendsHolder", "refreshContacts ");

        List<Integer> allIds = new ArrayList<>();
        if (roster != null) {
            Collection<QBRosterEntry> allEntries = roster.getEntries();
            // Collections2.transform gives a lazy view; addAll copies it, so the ids are fixed at
            // this point.
            Collection<Integer> rosterIds =
                    Collections2.transform(allEntries, new Function<QBRosterEntry, Integer>() {
                        @Override
                        public Integer apply(QBRosterEntry rosterEntry) {
                            return rosterEntry.getUserId();
                        }
                    });
            allIds.addAll(rosterIds);
        }

        if(allIds.size()==0){
            TaskCompletionSource<List<QBUser>> taskSource = new TaskCompletionSource<>();
            taskSource.setException(new FetchException("No Contacts"));
            return taskSource.getTask();
        }

        return fetchUsers(allIds);
    }

    /**
     * Rejects the subscription request from user i. The roster call is synchronous, so the task is
     * already complete when it is returned, and any thrown exception becomes its failure.
     */
    public Task<Void> rejectInvite(int i) {
        TaskCompletionSource<Void> taskSource = new TaskCompletionSource<>();
        try {
            roster.reject(i);
            taskSource.setResult((Void) null);
        } catch (Exception e) {
            taskSource.setException(e);
        }
        return taskSource.getTask();
    }

    /**
     * Accepts the subscription request from userId. The task is already complete when returned, as
     * in rejectInvite.
     */
    public Task<Void> confirmInvite(int userId) {
        TaskCompletionSource<Void> taskSource = new TaskCompletionSource<>();
        try {
            roster.confirmSubscription(userId);
            taskSource.setResult((Void) null);
        } catch (Exception e) {
            taskSource.setException(e);
        }
        return taskSource.getTask();
    }

    /**
     * Unsubscribes from user i, then deletes the roster entry if one exists. Unlike the other
     * roster methods, this task never fails. Its AsyncResult carries the id with either null or
     * the caught exception.
     */
    public Task<AsyncResult<Integer>> removeContact(final int i) {
        final TaskCompletionSource<AsyncResult<Integer>> taskSource = new TaskCompletionSource<>();
        try {
            roster.unsubscribe(i);
            QBRosterEntry rosterEntry = roster.getEntry(i);
            if (rosterEntry != null) {
                roster.removeEntry(rosterEntry);
            }
            taskSource.setResult(new AsyncResult<>(i, null));
        } catch (Exception e) {
            taskSource.setResult(new AsyncResult<>(i, e));
        }
        return taskSource.getTask();
    }

    /**
     * If user i is already in the roster, only a subscription request is sent; otherwise a new
     * entry is created with a null second argument. The task completes before this method returns.
     */
    public Task<Void> addContact(final int i) {
        final TaskCompletionSource<Void> taskSource = new TaskCompletionSource<>();
        try {
            if (roster.contains(i))
                roster.subscribe(i);
            else
                roster.createEntry(i, null);

            taskSource.setResult((Void) null);
        } catch (Exception e) {
            taskSource.setException(e);
        }
        return taskSource.getTask();
    }

    /**
     * True for type none, where neither side is subscribed, and for type from, where only the
     * contact receives this side's presence. In both cases this side gets no presence from the
     * contact.
     */
    public static boolean isNotMutual(QBRosterEntry rosterEntry) {
        return RosterPacket.ItemType.none.equals(rosterEntry.getType()) || RosterPacket.ItemType.from.equals(rosterEntry.getType());
    }


    /**
     * Fetches userId. AvatarUploadCallback then uploads the file, FileUploadCallback sets the file
     * id, and AvatarSaveCallback saves the user and settles source. A fetch failure fails source
     * here; any later failure is set by those callbacks.
     */
    public Task<QBUser> updateAvatar(final File file, int userId) {
        final TaskCompletionSource<QBUser> source = new TaskCompletionSource<>();
        Task<QBUser> getTask = fetchUser(userId);
        getTask.addOnSuccessListener(new AvatarUploadCallback(this, file, source));
        getTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                source.setException(exception);
            }
        });
        return source.getTask();
    }

    /**
     * Turns the SDK's callback-style getUser into a Task that the two callbacks complete.
     */
    public Task<QBUser> fetchUser(final int userId) {
        final TaskCompletionSource<QBUser> source = new TaskCompletionSource<>();
        com.quickblox.users.QBUsers.getUser(userId).performAsync(new com.quickblox.core.QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle bundle) {
                source.setResult(user);
            }

            @Override
            public void onError(QBResponseException exception) {
                source.setException(exception);
            }
        });
        return source.getTask();
    }

    /**
     * Uses the same fetch, modify and save chain as updateAvatar. FullNameCallback sets the name
     * and FullNameSaveCallback settles source; a fetch failure is printed and then set on source.
     */
    public Task<QBUser> updateFullName(final String fullName, int userId) {
        final TaskCompletionSource<QBUser> source = new TaskCompletionSource<>();
        Task<QBUser> getTask = fetchUser(userId);
        getTask.addOnSuccessListener(new FullNameCallback(this, fullName, source));
        getTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
                source.setException(exception);
            }
        });
        return source.getTask();
    }

    public void setListener(ContactsCallback listener) {
        this.listener = listener;
    }

    /**
     * Asks for all ids on page 1, with the page size equal to the id count, so one response covers
     * them all. For example, 7 ids request 7 users per page. The request is started from the IO
     * dispatcher, and UsersListCallback settles source.
     */
    public Task<List<QBUser>> fetchUsers(final Collection<Integer> ids) {
        final TaskCompletionSource<List<QBUser>> source = new TaskCompletionSource<>();

        ExtensionsKt.runBackGround(Dispatchers.getIO(), () -> {
            com.quickblox.users.QBUsers.getUsersByIDs(ids, new com.quickblox.core.request.QBPagedRequestBuilder(ids.size(), 1)).performAsync(new UsersListCallback(this, source));
            return null;
        });
        return source.getTask();
    }


    /**
     * Sorts fetched users by their current roster entry; users without an entry are skipped. Each
     * non-empty list is passed to one listener method, in the order below, and only if a listener
     * is set. As a side effect, ids move in and out of invitedIds and requestedIds.
     */
    private void dispatchRosterChanges(List<QBUser> list) {
        List<QBUser> contactsDetails = new ArrayList<>();
        List<QBUser> incoming = new ArrayList<>();
        List<QBUser> contactsAdded = new ArrayList<>();
        List<QBUser> contactConfirmed = new ArrayList<>();
        List<QBUser> removedUsers = new ArrayList<>();

        List<QBUser> unfriendeds = new ArrayList<>();

        for (QBUser user : list) {
            QBRosterEntry rosterItem = roster.getEntry(user.getId());
            RosterPacket.ItemType itemType = (rosterItem != null) ? rosterItem.getType() : null;
            if (itemType != null) {
                switch (itemType) {
                    // Types to and both mean this side is subscribed. Only entries without a
                    // pending status are sorted. An id waiting in requestedIds or invitedIds
                    // leaves that list and is reported through addContacts; any other user goes to
                    // syncContacts.
                    case to:
                    case both:

                        if (rosterItem.getStatus() == null) {
                            if (requestedIds.contains(user.getId())) {
                                requestedIds.remove(user.getId());
                                contactsAdded.add(user);
                            } else if (invitedIds.contains(user.getId())) {
                                invitedIds.remove(user.getId());
                                contactsAdded.add(user);
                            } else {
                                contactsDetails.add(user);
                            }
                        }
                        break;
                    // Type from with status subscribe: the contact sees this side and a subscribe
                    // is pending, so the user is synced as a contact detail.
                    case from:
                        if (rosterItem.getStatus() == RosterPacket.ItemStatus.subscribe)
                            contactsDetails.add(user);
                        break;
                    // Type none: with status subscribe, the user is reported once as incoming.
                    // Without that status, an id already in requestedIds becomes confirmed, and
                    // any other user is reported as removed.
                    case none:
                        if (rosterItem.getStatus() == RosterPacket.ItemStatus.subscribe) {
                            if (requestedIds.contains(user.getId())) {
                                // only this user is skipped; later users are still sorted
                                continue;
                            }
                            // remembered so a repeated subscribe for this id is skipped above
                            requestedIds.add(user.getId());
                            incoming.add(user);
                        } else
                        {
                            if (requestedIds.contains(user.getId())) {
                                requestedIds.remove(user.getId());
                                contactConfirmed.add(user);
                            } else {
                                invitedIds.remove(user.getId());
                                requestedIds.remove(user.getId());   // no subscription left: drop the id from both lists
                                removedUsers.add(user);
                            }
                        }
                        break;
                }

                // Checked for every user with an entry, after the switch. No status together with
                // type none or from marks the user as unfriended.
                if (hasNoStatus(rosterItem) && isNotMutual(rosterItem))
                   unfriendeds.add(user);

            }
        }
        if (contactsDetails.size() > 0) {
            if (listener != null) {

                listener.syncContacts(contactsDetails);
            }
        }
        if (incoming.size() > 0) {
            if (listener != null) {

                listener.addPendingContacts(incoming);
            }
        }
        if (contactsAdded.size() > 0) {
            if (listener != null) {

                listener.addContacts(contactsAdded);
            }
        }
        if (contactConfirmed.size() > 0) {
            if (listener != null) {

                // Confirmed users are handed to removeUsers.
                listener.removeUsers(contactConfirmed);
            }
        }

        if (removedUsers.size() > 0) {
            if (listener != null) {
                // Removed users are reported by id only, through a lazy view over removedUsers.
                Collection<Integer> removedIds = Collections2.transform(removedUsers, new Function<QBUser, Integer>() {
                    @Override
                    public Integer apply(QBUser user) {
                        return user.getId();
                    }
                });

                listener.onContactsRemoved(removedIds);
            }
        }

        // Reported only when the same batch also had detail-synced users. sentPendingIds then
        // holds every id in contactsDetails, not only the unfriended ones.
        if (contactsDetails.size() > 0 && unfriendeds.size()>0) {
            if (listener != null) {
                Collection<Integer> sentPendingIds = Collections2.transform(contactsDetails, new Function<QBUser, Integer>() {
                    @Override
                    public Integer apply(QBUser user) {
                        return user.getId();
                    }
                });

                Collection<Integer> unfriendedsIds = Collections2.transform(unfriendeds, new Function<QBUser, Integer>() {
                    @Override
                    public Integer apply(QBUser user) {
                        return user.getId();
                    }
                });


                Log.i("QBFriendsHolder", "Unfriended   unfriendedsIds= " + unfriendedsIds);

                listener.onContactListChanged(sentPendingIds, unfriendedsIds);
            }
        }

    }

    /**
     * True when the entry carries no pending subscription status.
     */
    public static boolean hasNoStatus(QBRosterEntry rosterItem) {
        return rosterItem.getStatus() == null;
    }

    /**
     * Only drops the listener. Roster events still update invitedIds and requestedIds but are no
     * longer reported.
     */
    public void stop() {
        listener = null;
    }

    /** Whether start() has taken the roster. */
    public boolean isStarted() {
        return roster != null;
    }

    /**
     * Clears both id lists before taking the roster, so pending ids from an earlier session do not
     * carry over.
     */
    public void start() {

        invitedIds.clear();
        requestedIds.clear();

        roster = com.quickblox.chat.QBChatService.getInstance()
                .getRoster(QBRoster.SubscriptionMode.mutual,
                        new QBSubscriptionListener() {
                            @Override
                            public void subscriptionRequested(int userId) {
                                // A repeated request from the same user is ignored while the id
                                // stays in invitedIds.
                                if (invitedIds.contains(userId)) {
                                    return;
                                }
                                // Added before the fetch, so a request arriving during the fetch
                                // is also ignored. The id stays in the list even if the fetch
                                // fails.
                                invitedIds.add(userId);
                                fetchUser(userId).addOnSuccessListener(new OnSuccessListener<QBUser>() {
                                    @Override
                                    public void onSuccess(QBUser user) {

                                        System.out.println("Invite: " + user);
                                        if (listener != null) {
                                            // nCopies(1, user) is an immutable one-element list.
                                            listener.handleInvitations(Collections.nCopies(1, user));
                                        }
                                    }

                                });
                            }


                        });
        // With a null roster no listener is registered, and refreshContacts below fails with
        // FetchException, so nothing is dispatched.
        if (roster != null) {
            roster.addRosterListener(this);
        }

        // The initial load goes through the same dispatch as roster events. A failed load adds
        // nothing here.
        refreshContacts().addOnSuccessListener(new OnSuccessListener<List<QBUser>>() {
            @Override
            public void onSuccess(List<QBUser> list) {
                dispatchRosterChanges(list);
            }
        });
    }

    @Override
    public void presenceChanged(QBPresence presence) {
        if (listener ==null) return;
        Integer userId = presence.getUserId();
        boolean isOnline = (presence.getType() == QBPresence.Type.online);
        String status = presence.getStatus();
        listener.onContactResponse(userId, isOnline, status);
    }

    @Override
    public void entriesAdded(Collection<Integer> collection) {
        fetchUsers(collection).addOnSuccessListener(new OnSuccessListener<List<QBUser>>() {
            @Override
            public void onSuccess(List<QBUser> list) {
                dispatchRosterChanges(list);
            }
        });
    }

    @Override
    public void entriesDeleted(Collection<Integer> collection) {

        // Deleted ids leave both lists, so a later re-add is treated as new. The listener gets the
        // ids at once, without a fetch.
        invitedIds.removeAll(collection);
        requestedIds.removeAll(collection);

        System.out.println(">>>>entriesDeleted>>>>");
        if (listener != null) {
            listener.onContactsRemoved(collection);
        }
        System.out.println("<<<<entriesDeleted<<<<");
    }

    @Override
    public void entriesUpdated(Collection<Integer> collection) {
        // Updated entries are fetched again so that dispatch sees each entry's current type and
        // status.
        fetchUsers(collection).addOnSuccessListener(new OnSuccessListener<List<QBUser>>() {
            @Override
            public void onSuccess(List<QBUser> list) {
                dispatchRosterChanges(list);
            }
        });
    }

}
