/*
 * Middle link of the avatar chain. Once the current user has been fetched, it uploads the file and
 * hands that user to FileUploadCallback, which later sets the file id and saves the user.
 */
package com.tellanix.uim.chat.dialog.remote;

import com.quickblox.users.model.QBUser;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.quickblox.content.QBContent;

import java.io.File;

class AvatarUploadCallback
implements OnSuccessListener<QBUser> {
    final File file;
    /**
     * Shared completion source; FileUploadCallback and AvatarSaveCallback reach it through this
     * object and settle it.
     */
    final TaskCompletionSource source;

    AvatarUploadCallback(FriendsHolder friendsHolder, File file, TaskCompletionSource source) {
        this.file = file;
        this.source = source;
    }

    @Override
    public void onSuccess(QBUser qBUser) {
        // A failed upload is reported to the shared source by FileUploadCallback, so this step
        // registers no failure handling of its own.
        QBContent.uploadFileTask(this.file, false, null, null).performAsync(new FileUploadCallback(this, qBUser));
    }
}
