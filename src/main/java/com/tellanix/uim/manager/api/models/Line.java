/*
 * One content line with a sort sequence, a type, a url and text; the type string is kept raw and
 * converted through LineType on each getType call.
 */
package com.tellanix.uim.manager.api.models;

import org.json.JSONObject;

public class Line {

    private double   sequence;
    private String   type;
    private String   url;
    private String   text;

    public Line(JSONObject json) {
        // optDouble yields NaN when the key is missing.
        sequence = json.optDouble("sequence");
        type = json.optString("type");
        url  = json.optString("url");
        text = json.optString("text");
    }

    public double getSequence() {
        return sequence;
    }

    public String getText() {
        return text;
    }
    public LineType getType() {
        return LineType.raw(type);
    }
    public String getUrl() {
        return url;
    }
}
