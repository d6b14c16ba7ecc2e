/*
 * Callback for contact events: replies to contact requests, contact list changes by user id, and
 * batches of QuickBlox users to add, remove, sync or keep as pending.
 */
package com.tellanix.uim.chat.callback;

import com.quickblox.users.model.QBUser;

import java.util.Collection;
import java.util.List;

public interface ContactsCallback {
  void onContactResponse(Integer userID, boolean accept, String message);

  /**
   * Receives the added and removed user ids as two separate collections.
   */
  void onContactListChanged(Collection<Integer> addIdList, Collection<Integer> removeIdList );

  void handleInvitations(List<QBUser> usersList);

  void onContactsRemoved(Collection<Integer> usersIdsList);

  void addContacts(List<QBUser> usersList);

  void syncContacts(List<QBUser> usersList);

  void removeUsers( List<QBUser> usersList );

  void addPendingContacts(List<QBUser> usersList);
}
