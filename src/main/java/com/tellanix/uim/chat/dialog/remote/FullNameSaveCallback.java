package com.tellanix.uim.chat.dialog.remote;

import android.os.Bundle;

import com.quickblox.users.model.QBUser;

import e.m.d.d_2;
import e.m.d.n.a;

class FullNameSaveCallback
implements d_2<QBUser> {
    final FullNameCallback fullNameCallback;

    FullNameSaveCallback(FullNameCallback fullNameCallback) {
        this.fullNameCallback = fullNameCallback;
    }

    @Override
    public void a(QBUser qBUser, Bundle bundle) {
        this.fullNameCallback.source.a(qBUser);
    }

    /**
     * the trace is printed and the same exception fails the source, so updateFullName's task
     * reports the save failure
     */
    @Override
    public void a(a qBResponseException) {
        qBResponseException.printStackTrace();
        this.fullNameCallback.source.a(qBResponseException);
    }
}
