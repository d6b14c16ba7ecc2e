/*
 * Collects the chat menu items under "attach", which may be an array of objects or a single
 * object. Array entries that are not objects are skipped, and a missing key leaves the list empty;
 * the object passed in must be non-null.
 */
package com.briteria.uimtoolkit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ChatMenu2 {
    private ArrayList<ChatMenuItem> attachments;

    ChatMenu2(JSONObject object) {
        this.attachments = new ArrayList<>();

        JSONArray chatMenuArray = object.optJSONArray("attach");
        if (chatMenuArray != null) {
            int count = chatMenuArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject item = chatMenuArray.optJSONObject(i);
                if (item != null) {
                    this.attachments.add(new ChatMenuItem(item));
                }
            }
        }
        else {
            JSONObject result = object.optJSONObject("attach");
            if (result != null) {
                this.attachments.add(new ChatMenuItem(result));
            }
        }
    }
}
