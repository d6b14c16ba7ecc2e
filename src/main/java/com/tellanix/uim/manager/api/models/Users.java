/*
 * Reads APIUser entries from the "user" array of a reply. Each element wraps the user object under
 * its own nested "user" key next to a display value.
 */
package com.tellanix.uim.manager.api.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Users {
    private ArrayList<APIUser> users;

    public Users(JSONObject jData) throws JSONException {
        users = new ArrayList<>();

        // user
        JSONArray userArray = jData.optJSONArray("user");
        if (userArray != null){
            for (int i = 0, size = userArray.length(); i < size; i++){
                JSONObject userObject = userArray.optJSONObject(i);
                if (userObject != null){
                    // getJSONObject throws JSONException when an element has no nested user
                    // object, which ends the whole constructor instead of skipping that element.
                    APIUser user = new APIUser(userObject.getJSONObject("user"));
                    // display falls back to null, not an empty string, when the key is absent.
                    user.setDisplay(userObject.optString("display", null));

                    users.add(user);
                }
            }
        }
    }

    public ArrayList<APIUser> getUsers() {
        return users;
    }
}
