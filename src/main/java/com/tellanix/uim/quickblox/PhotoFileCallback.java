/*
 * Finishes a room photo download. For a non-null file, it records the photo value and the absolute
 * file path on the room and stores the room. A failed download or a null file leaves the room
 * unchanged.
 */
package com.tellanix.uim.quickblox;

import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.utils.DownloadTask;

import java.io.File;

class PhotoFileCallback
implements DownloadTask.DownloadCallback {
    final PhotoDownloadListener photoDownloadListener;

    PhotoFileCallback(PhotoDownloadListener photoDownloadListener) {
        this.photoDownloadListener = photoDownloadListener;
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onSuccess(File file) {
        // A null file counts as no download, so the room is not touched.
        if (file == null) {
            return;
        }
        this.photoDownloadListener.room.setPhoto(this.photoDownloadListener.photo);
        this.photoDownloadListener.room.setPhotoPath(file.getAbsolutePath());
        RealmManager.getInstance(this.photoDownloadListener.roomPhotoListener.quickbloxManager.account).storeObject(this.photoDownloadListener.room);
    }
}
