package com.tellanix.uim.chat.dialog.remote;

import com.quickblox.users.model.QBUser;

import e.h.a.b.h.e_2;
import e.h.a.b.h.i_2;
import com.quickblox.content.QBContent;

import java.io.File;

class AvatarUploadCallback
implements e_2<QBUser> {
    final File file;
    final i_2 source;

    AvatarUploadCallback(FriendsHolder friendsHolder, File file, i_2 source) {
        this.file = file;
        this.source = source;
    }

    /**
     * uploads the file once the user is fetched; FileUploadCallback then links it to that user
     */
    @Override
    public void onSuccess(QBUser qBUser) {
        QBContent.uploadFileTask(this.file, false, null, null).performAsync(new FileUploadCallback(this, qBUser));
    }
}
