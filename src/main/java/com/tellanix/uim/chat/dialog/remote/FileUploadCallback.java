/*
 * Upload step of the avatar chain. When the file upload finishes, it stores the new file's id on
 * the fetched user and saves that user, passing itself to AvatarSaveCallback so the save result
 * reaches the same completion source. An upload error is set on that source directly, and no save
 * is attempted.
 */
package com.tellanix.uim.chat.dialog.remote;

import android.os.Bundle;

import com.quickblox.content.model.QBFile;
import com.quickblox.users.model.QBUser;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.QBUsers;

class FileUploadCallback
implements QBEntityCallback<QBFile> {
    final AvatarUploadCallback avatarCallback;
    final QBUser user;

    FileUploadCallback(AvatarUploadCallback avatarUploadCallback, QBUser qBUser) {
        this.avatarCallback = avatarUploadCallback;
        this.user = qBUser;
    }

    @Override
    public void onSuccess(QBFile qBFile, Bundle bundle) {
        // The uploaded file's id becomes the user's file id; it is only persisted by the
        // updateUser call that follows.
        this.user.setFileId(qBFile.getId());
        QBUsers.updateUser(this.user).performAsync(new AvatarSaveCallback(this));
    }

    @Override
    public void onError(com.quickblox.core.exception.QBResponseException qBResponseException) {
        this.avatarCallback.source.setException(qBResponseException);
    }
}
