/*
 * Last link of the avatar update chain. Once the user record carrying the new file id has been
 * saved, it settles the completion source of the AvatarUploadCallback, which FileUploadCallback
 * reaches, with either the saved user or the save error.
 */
package com.tellanix.uim.chat.dialog.remote;

import android.os.Bundle;

import com.quickblox.users.model.QBUser;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

class AvatarSaveCallback
implements QBEntityCallback<QBUser> {
    final FileUploadCallback fileCallback;

    AvatarSaveCallback(FileUploadCallback fileUploadCallback) {
        this.fileCallback = fileUploadCallback;
    }

    @Override
    public void onSuccess(QBUser qBUser, Bundle bundle) {
        // The result is the user returned by the save call, not the copy that was fetched before
        // the upload.
        this.fileCallback.avatarCallback.source.setResult(qBUser);
    }

    @Override
    public void onError(QBResponseException qBResponseException) {
        this.fileCallback.avatarCallback.source.setException(qBResponseException);
    }
}
