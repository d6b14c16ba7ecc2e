package com.tellanix.uim.chat.dialog.remote;

import android.os.Bundle;

import com.quickblox.users.model.QBUser;

import e.h.a.b.h.i_2;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import java.util.ArrayList;

/**
 * passes the fetched list or the exception straight to the task source; an empty list still counts
 * as success
 */
class UsersListCallback
implements QBEntityCallback<ArrayList<QBUser>> {
    final i_2 callback;

    UsersListCallback(FriendsHolder friendsHolder, i_2 callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(ArrayList<QBUser> arrayList, Bundle bundle) {
        this.callback.a(arrayList);
    }

    @Override
    public void onError(QBResponseException qBResponseException) {
        this.callback.a(qBResponseException);
    }
}
