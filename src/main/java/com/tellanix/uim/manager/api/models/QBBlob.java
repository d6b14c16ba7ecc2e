/*
 * Holds metadata for one stored file read from JSON, converting timestamp strings to Date and
 * deriving a download URL. Timestamps are parsed only when their key is present and not JSON null,
 * so each Date getter may return null. fileURL asks QBFile for a public or private URL for the
 * uid, depending on the public flag.
 */
package com.tellanix.uim.manager.api.models;

import com.quickblox.content.model.QBFile;

import java.util.Date;

import org.joda.time.Instant;
import org.json.JSONObject;

public class QBBlob {
    private String appId;
    private long   id;
    private String uid;
    private String blobStatus;
    private String contentType;
    private long   size;
    private int    refCount;
    private int    lifetime;
    private String name;
    private boolean publicProperty;
    private Date   lastReadAccessTs;
    private Date   setCompletedAt;
    private Date   createdAt;
    private Date   updatedAt;

    public QBBlob(JSONObject json) {
        // Unlike the other strings, app_id defaults to null rather than an empty string when
        // missing.
        appId         = json.optString("app_id", null);
        id            = json.optLong("id", 0);
        uid           = json.optString("uid");
        blobStatus    = json.optString("blob_status");
        contentType   = json.optString("content_type");
        size          = json.optLong("size");
        refCount		  = json.optInt("ref_count", 0);
        lifetime 			= json.optInt("lifetime", 0);
        name 					= json.optString("name");
        publicProperty = json.optBoolean("public", false);
        // opt catches an absent key and isNull catches an explicit null; both leave the Date null
        // instead of parsing.
        if (json.opt("last_read_access_ts") != null && !json.isNull("last_read_access_ts"))
          lastReadAccessTs = toDate(json.optString("last_read_access_ts", null));
        if (json.opt("set_completed_at") != null && !json.isNull("set_completed_at"))
          setCompletedAt = toDate(json.optString("set_completed_at"));
        if (json.opt("created_at") != null && !json.isNull("created_at"))
          createdAt = toDate(json.optString("created_at"));
        if (json.opt("updated_at") != null && !json.isNull("updated_at"))
          updatedAt = toDate(json.optString("updated_at"));
    }

    private Date toDate(String dateString) {
        // Expects ISO-8601 instant text. Joda throws IllegalArgumentException on anything else,
        // and because that exception is not caught here, it leaves the constructor.
        return Instant.parse(dateString).toDate();
    }

    public String fileURL() {
        // Chooses by the public flag, which is false when the key is missing, so such blobs get
        // the private URL.
        if (publicProperty) {
            return QBFile.getPublicUrlForUID(this.uid);
        } else {
            return QBFile.getPrivateUrlForUID(this.uid);
        }
    }

    public String getBlobStatus() {
        return blobStatus;
    }

    public String getContentType() {
        return contentType;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public long getId() {
        return id;
    }

    public Date getLastReadAccessTs() {
        return lastReadAccessTs;
    }

    public int getLifetime() {
        return lifetime;
    }

    public String getName() {
        return name;
    }

    public boolean getPublicProperty() {
        return publicProperty;
    }

    public int getRefCount() {
        return refCount;
    }

    public Date getSetCompletedAt() {
        return setCompletedAt;
    }

    public long getSize() {
        return size;
    }

    public String getUid() {
        return uid;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

}
