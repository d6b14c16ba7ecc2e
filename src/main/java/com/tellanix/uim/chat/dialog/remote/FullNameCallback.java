/*
 * Fetch step of the full name change. Once the user is fetched, it sets the new full name and
 * saves the user, and FullNameSaveCallback settles source with the outcome of the save.
 */
package com.tellanix.uim.chat.dialog.remote;

import com.quickblox.users.model.QBUser;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.quickblox.users.QBUsers;

class FullNameCallback
implements OnSuccessListener<QBUser> {
    final String fullName;
    /**
     * Shared with FullNameSaveCallback, which reaches it through this object and settles it.
     */
    final TaskCompletionSource source;

    FullNameCallback(FriendsHolder friendsHolder, String string, TaskCompletionSource taskSource) {
        this.fullName = string;
        this.source = taskSource;
    }

    @Override
    public void onSuccess(QBUser qBUser) {
        qBUser.setFullName(this.fullName);
        QBUsers.updateUser(qBUser).performAsync(new FullNameSaveCallback(this));
    }
}
