/*
 * Collects the attachments of a chat menu from its attach key, which may hold either an array of
 * objects or a single object. Either way the result is a list, which is empty when the key is
 * missing.
 */
package com.tellanix.uim.manager.api.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMenu {

    private ArrayList<Attach> attach;

    public ChatMenu(JSONObject json) {
        attach = new ArrayList<>();
        JSONArray attachArray = json.optJSONArray("attach");
        if (attachArray != null) {
            int count = attachArray.length();
            for (int index = 0; index < count; index++) {
                JSONObject attachJson = attachArray.optJSONObject(index);
                // Array elements that are not objects are skipped rather than causing a failure.
                if (attachJson != null)
                    attach.add(new Attach(attachJson));
            }
        } else {
            JSONObject attachJson = json.optJSONObject("attach");
            if (attachJson != null)
                attach.add(new Attach(attachJson));
        }
    }

    public ArrayList<Attach> getAttach() {
        return attach;
    }
}
