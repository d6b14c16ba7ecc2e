package com.tellanix.uim.chat.dialog.remote;

import android.os.Bundle;

import com.quickblox.users.model.QBUser;

import e.h.a.b.h.i_2;
import e.m.d.d_2;
import e.m.d.n.a;

import java.util.ArrayList;

/**
 * passes the fetched list or the exception straight to the task source; an empty list still counts
 * as success
 */
class UsersListCallback
implements d_2<ArrayList<QBUser>> {
    final i_2 callback;

    UsersListCallback(FriendsHolder friendsHolder, i_2 callback) {
        this.callback = callback;
    }

    @Override
    public void a(ArrayList<QBUser> arrayList, Bundle bundle) {
        this.callback.a(arrayList);
    }

    @Override
    public void a(a qBResponseException) {
        this.callback.a(qBResponseException);
    }
}
