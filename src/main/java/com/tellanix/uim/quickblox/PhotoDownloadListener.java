/*
 * Once the blob record of a room photo has been downloaded, it builds the public or private URL
 * for the blob's UID, depending on the blob's public flag, and downloads the file with
 * DownloadTask. PhotoFileCallback then stores the result on the room.
 */
package com.tellanix.uim.quickblox;

import com.tellanix.uim.manager.api.models.QBBlob;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.utils.DownloadTask;
import com.quickblox.content.model.QBFile;

import com.google.android.gms.tasks.OnSuccessListener;

class PhotoDownloadListener
implements OnSuccessListener<QBBlob> {
    final RoomPhotoListener roomPhotoListener;
    final Room room;
    final String photo;

    PhotoDownloadListener(RoomPhotoListener roomPhotoListener, Room room, String string) {
        this.roomPhotoListener = roomPhotoListener;
        this.room = room;
        this.photo = string;
    }

    @Override
    public void onSuccess(QBBlob qBBlob) {
        boolean bl = qBBlob.getPublicProperty();
        String string = qBBlob.getUid();
        String string2 = bl ? QBFile.getPublicUrlForUID(string) : QBFile.getPrivateUrlForUID(string);
        // The photo value stays in this object so that the callback writes it onto the room only
        // after the file has arrived.
        new DownloadTask(new PhotoFileCallback(this)).execute(new String[]{string2});
    }
}
