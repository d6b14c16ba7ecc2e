/*
 * Bridges the SDK callback of a user list request into the task that FriendsHolder.fetchUsers
 * returns. The list from the server becomes the result, and a response error becomes the failure.
 */
package com.tellanix.uim.chat.dialog.remote;

import android.os.Bundle;

import com.quickblox.users.model.QBUser;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import java.util.ArrayList;

class UsersListCallback
implements QBEntityCallback<ArrayList<QBUser>> {
    /**
     * Declared as a raw TaskCompletionSource, so the ArrayList is set as the result without a
     * generic type check.
     */
    final TaskCompletionSource callback;

    UsersListCallback(FriendsHolder friendsHolder, TaskCompletionSource callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(ArrayList<QBUser> arrayList, Bundle bundle) {
        this.callback.setResult(arrayList);
    }

    @Override
    public void onError(QBResponseException qBResponseException) {
        this.callback.setException(qBResponseException);
    }
}
