/*
 * Models one action record exchanged with the server, whose action field is itself JSON text
 * carrying type, ids and date_sent. The JSON constructor unwraps that inner text into typed
 * fields. actionContent does the reverse, building the inner text from the current type, ids and
 * dateSent, which the setters let callers fill for a new action.
 */
package com.tellanix.uim.manager.api.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Action {

    private ActionType type = ActionType.Unknown;
    private String     ids;
    private String     dateSent;

    // Property From Server
    private String     actionID;
    private String     userID;
    private String     action;

    public Action() {
    }

    public Action(JSONObject json) {
        if (json.opt("id") != null) {
            actionID = json.optString("id");
        }
        // Checked after id, so when both keys are present, actionID wins.
        if (json.opt("actionID") != null) {
            actionID = json.optString("actionID");
        }
        userID = json.optString("userID");
        action = json.optString("action", "");
        if (!TextUtils.isEmpty(action)) {
            try {
                JSONObject actionJson = new JSONObject(action);
                type = ActionType.raw(actionJson.optString("type", "unknown"));
                ids  = actionJson.optString("ids");
                dateSent = actionJson.optString("date_sent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String actionContent() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type.toString());
            // In org.json, putting a null value removes the key, so an unset ids or dateSent is
            // left out of the output.
            json.put("ids", ids);
            json.put("date_sent", dateSent);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAction() {
        return action;
    }

    public String getActionID() {
        return actionID;
    }

    public String getDateSent() {
        return dateSent;
    }

    public String getIds() {
        return ids;
    }

    public ActionType getType() {
        return type;
    }

    public String getUserID() {
        return userID;
    }

    public void setDateSent(String dateSent) {
        this.dateSent = dateSent;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public void setType(ActionType type) {
        this.type = type;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
