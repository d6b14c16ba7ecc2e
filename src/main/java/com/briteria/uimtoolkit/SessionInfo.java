/*
 * Reads the session fields of a login reply: numeric fields default to 0 when missing, and
 * "created_at" and "updated_at" are parsed with Joda-Time only when present and not JSON null. A
 * date string that does not match "yyyy-MM-dd'T'HH:mm:ssZ" makes DateTime.parse throw
 * IllegalArgumentException out of the constructor.
 */
package com.briteria.uimtoolkit;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

class SessionInfo {

    SessionInfo(JSONObject object) {
        Long sessionId = object.optLong("id");
        int applicationId = object.optInt("application_id");
        Long call = object.optLong("ts");
        Long userId = object.optLong("user_id");

        String token = object.optString("token");
        Long nonce = object.optLong("nonce");
        Date createdAt = null;
        Date updatedAt = null;
        if (!object.isNull("created_at")) {
            String createdAtUtc = object.optString("created_at");
            createdAt = DateTime.parse(createdAtUtc, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")).toDate();
        }

        if (!object.isNull("updated_at")) {
            String createdAtUtc = object.optString("updated_at");
            updatedAt = DateTime.parse(createdAtUtc, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")).toDate();
        }
    }
}
