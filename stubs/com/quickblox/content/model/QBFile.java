// Stand-in for the QuickBlox Android SDK (com.quickblox.content.model): an uploaded file; its addresses are
// on the backend's loopback http file server.
package com.quickblox.content.model;

import com.quickblox.backend.QuickbloxBackend;

public class QBFile {
    private Integer id;
    private String uid;

    public QBFile(Integer id, String uid) {
        this.id = id;
        this.uid = uid;
    }

    public Integer getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public static String getPublicUrlForUID(String uid) {
        return QuickbloxBackend.get().blobUrl(uid);
    }

    public static String getPrivateUrlForUID(String uid) {
        return QuickbloxBackend.get().blobUrl(uid);
    }
}
