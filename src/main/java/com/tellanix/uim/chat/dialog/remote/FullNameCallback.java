package com.tellanix.uim.chat.dialog.remote;

import com.quickblox.users.model.QBUser;

import e.h.a.b.h.e_2;
import e.h.a.b.h.i_2;
import com.quickblox.users.QBUsers;

class FullNameCallback
implements e_2<QBUser> {
    final String fullName;
    final i_2 source;

    FullNameCallback(FriendsHolder friendsHolder, String string, i_2 taskSource) {
        this.fullName = string;
        this.source = taskSource;
    }

    @Override
    public void onSuccess(QBUser qBUser) {
        // only the full name of the fetched user changes before FullNameSaveCallback saves it
        qBUser.setFullName(this.fullName);
        QBUsers.updateUser(qBUser).performAsync(new FullNameSaveCallback(this));
    }
}
