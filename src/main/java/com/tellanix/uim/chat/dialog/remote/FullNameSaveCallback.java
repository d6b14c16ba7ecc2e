/*
 * Settles the task of FriendsHolder.updateFullName with the user returned by the save, or with the
 * save error after printing its stack trace. It reads the completion source through the
 * FullNameCallback that started the save, so both steps share one task.
 */
package com.tellanix.uim.chat.dialog.remote;

import android.os.Bundle;

import com.quickblox.users.model.QBUser;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

class FullNameSaveCallback
implements QBEntityCallback<QBUser> {
    final FullNameCallback fullNameCallback;

    FullNameSaveCallback(FullNameCallback fullNameCallback) {
        this.fullNameCallback = fullNameCallback;
    }

    @Override
    public void onSuccess(QBUser qBUser, Bundle bundle) {
        this.fullNameCallback.source.setResult(qBUser);
    }

    @Override
    public void onError(QBResponseException qBResponseException) {
        qBResponseException.printStackTrace();
        this.fullNameCallback.source.setException(qBResponseException);
    }
}
