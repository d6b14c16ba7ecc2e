/*
 * Runs after the local room of a chat dialog is loaded. It starts a photo download only when the
 * room's stored photo id differs from the dialog's photo value. The chain goes through
 * BlobDownloader for the blob record, PhotoDownloadListener for the file, and PhotoFileCallback to
 * save the room.
 */
package com.tellanix.uim.quickblox;

import android.text.TextUtils;

import com.tellanix.uim.chat.dialog.remote.BlobDownloader;
import com.tellanix.uim.manager.realm.entities.Room;
import com.quickblox.chat.model.QBChatDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class RoomPhotoListener
implements OnCompleteListener<Room> {
    final QuickbloxManager quickbloxManager;
    final QBChatDialog dialog;

    RoomPhotoListener(QuickbloxManager quickbloxManager, QBChatDialog qBChatDialog) {
        this.quickbloxManager = quickbloxManager;
        this.dialog = qBChatDialog;
    }

    @Override
    public void onComplete(Task<Room> task) {
        // A failed room load starts nothing.
        if (!task.isSuccessful()) {
            return;
        }
        Room room = task.getResult();
        // TextUtils.equals treats two nulls as equal, so a room and a dialog that both lack a
        // photo start nothing; a stored null against a new dialog value does start a download.
        if (!TextUtils.equals(room.getPhotoID(), this.dialog.getPhoto())) {
            String string = this.dialog.getPhoto();
            BlobDownloader.downloadBlob(string).addOnSuccessListener(this.quickbloxManager.executor, new PhotoDownloadListener(this, room, string));
        }
    }
}
