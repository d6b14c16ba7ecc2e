package com.tellanix.uim.chat.dialog.remote;

import android.os.Bundle;

import com.quickblox.users.model.QBUser;

import e.m.d.d_2;
import e.m.d.n.a;

/**
 * last avatar step: source ends with the user from the save response, or with its exception
 */
class AvatarSaveCallback
implements d_2<QBUser> {
    final FileUploadCallback fileCallback;

    AvatarSaveCallback(FileUploadCallback fileUploadCallback) {
        this.fileCallback = fileUploadCallback;
    }

    @Override
    public void a(QBUser qBUser, Bundle bundle) {
        this.fileCallback.avatarCallback.source.a(qBUser);
    }

    @Override
    public void a(a qBResponseException) {
        this.fileCallback.avatarCallback.source.a(qBResponseException);
    }
}
