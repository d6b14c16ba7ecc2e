package com.tellanix.uim.chat.dialog.remote;

import android.os.Bundle;

import com.quickblox.content.model.QBFile;
import com.quickblox.users.model.QBUser;

import e.m.d.d_2;
import e.m.f.a;

class FileUploadCallback
implements d_2<QBFile> {
    final AvatarUploadCallback avatarCallback;
    final QBUser user;

    FileUploadCallback(AvatarUploadCallback avatarUploadCallback, QBUser qBUser) {
        this.avatarCallback = avatarUploadCallback;
        this.user = qBUser;
    }

    @Override
    public void a(QBFile qBFile, Bundle bundle) {
        // the user is saved only after the upload succeeds, with the new file's id; an upload
        // failure fails source and leaves the user unsaved
        this.user.setFileId(qBFile.getId());
        a.a(this.user).performAsync(new AvatarSaveCallback(this));
    }

    @Override
    public void a(e.m.d.n.a qBResponseException) {
        this.avatarCallback.source.a(qBResponseException);
    }
}
