/*
 * Immutable pair linking a QuickBlox user to the app's stored User entity; both are fixed at
 * construction, and neither is checked for null.
 */
package com.tellanix.uim.call.model;

import com.tellanix.uim.manager.realm.entities.User;
import com.quickblox.users.model.QBUser;

public class UserAccount {
  private final QBUser qbUser;
  private final User user;

  public UserAccount(QBUser qbUser, User user) {
    this.qbUser = qbUser;
    this.user = user;
  }

  public QBUser getQbUser() {
    return qbUser;
  }

  public User getUser() {
    return user;
  }
}
