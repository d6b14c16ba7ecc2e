/*
 * Collects the messages under "errors" from a session reply, whether that key holds an array or a
 * single value, and exposes them as a list or as one comma-joined string. A "session" object in
 * the same reply is parsed with SessionInfo.
 */
package com.briteria.uimtoolkit;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorResponse {
    private List<String> errors;

    public ErrorResponse(JSONObject object) {
        this.errors = new ArrayList<>();
        if (object.opt("errors") != null) {
            JSONArray errArray = object.optJSONArray("errors");
            if (errArray != null) {
                int count = errArray.length();
                for (int i = 0; i < count; i++) {
                    // optString turns each element into text, so non-string entries such as
                    // numbers are kept in their string form.
                    String err = errArray.optString(i);
                    if (err != null) {
                        this.errors.add(err);
                    }
                }
            } else {
                String err = object.optString("errors");
                if (err != null) {
                    this.errors.add(err);
                }
            }
        }

        if (object.opt("session") != null) {
            JSONObject sessionObj = object.optJSONObject("session");
            new SessionInfo(sessionObj);
        }
    }

    public String getErrorMessage() {
        // E.g. errors ["a","b"] give "a,b"; an empty list gives "".
        return Joiner.on(",").join(this.errors);
    }

    public Collection<String> getErrors() {
        return this.errors;
    }
}
