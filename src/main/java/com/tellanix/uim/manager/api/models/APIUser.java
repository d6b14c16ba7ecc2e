/*
 * Holds one user's profile as read from a server JSON object, plus a display value that is set
 * only locally. The JSON constructor fills every field except display, and the name-only
 * constructor leaves all fields except fullName null. Avatar, display and fullName can be changed
 * afterwards; the other fields are read-only.
 */
package com.tellanix.uim.manager.api.models;

import org.json.JSONObject;

public class APIUser {

    private String     twitterDigitsId;
    private String     website;
    private String     remotePW;
    /**
     * Kept as the raw text of _custom_data and not parsed further here.
     */
    private String     customData;
    private String     blobId;
    private String     updatedAt;
    private String     facebookId;
    private String     createdAt;
    private String     remoteID;
    private String     twitterId;
    private String     deviceID;
    private String     gender;
    private String     fullName;
    private String     ownerId;
    private String     phone;
    private String     login;
    private String     userTags;
    private String     lastRequestAt;
    private String     avatar;
    private String     email;
    private String     lastLoginIP;
    private int        notifySound;
    private String     alias;
    private String     display;

    /**
     * The other string fields stay null here, unlike the JSON constructor, where absent keys
     * become empty strings.
     */
    public APIUser(String fullName) {
        this.setFullName(fullName);
    }

    /**
     * Keys are read exactly as spelled, some with a leading underscore and some without. optString
     * returns an empty string for a missing key, so getters on this path return empty rather than
     * null.
     */
    public APIUser(JSONObject json) {
        twitterDigitsId = json.optString("_twitter_digits_id");
        website = json.optString("_website");
        remotePW = json.optString("remotePW");
        customData = json.optString("_custom_data");
        blobId = json.optString("_blob_id");
        updatedAt = json.optString("_updated_at");
        facebookId = json.optString("_facebook_id");
        createdAt = json.optString("_created_at");
        remoteID = json.optString("remoteID");
        twitterId = json.optString("_twitter_id");
        deviceID = json.optString("deviceID");
        gender = json.optString("gender");
        // Read from full_name, the only key here that contains an underscore but has no leading
        // one.
        fullName = json.optString("full_name");
        ownerId = json.optString("_owner_id");
        phone = json.optString("phone");
        login = json.optString("login");
        userTags = json.optString("_user_tags");
        lastRequestAt = json.optString("_last_request_at");
        avatar = json.optString("avatar");
        email = json.optString("email");
        lastLoginIP = json.optString("lastLoginIP");
        // A missing key defaults to 1, so users with no stored preference count as sound on.
        notifySound = json.optInt("_notify_sound", 1);
        alias = json.optString("alias");

    }

    public String getAlias() {
        return alias;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBlobId() {
        return blobId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCustomData() {
        return customData;
    }

    public String getDeviceID() {
        return deviceID;
    }

    /**
     * Null until setDisplay is called, on either construction path, since no JSON key feeds it.
     */
    public String getDisplay() {
        return display;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getGender() {
        return gender;
    }

    public String getLastLoginIP() {
        return lastLoginIP;
    }

    public String getLastRequestAt() {
        return lastRequestAt;
    }

    public String getLogin() {
        return login;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getPhone() {
        return phone;
    }

    public String getRemoteID() {
        return remoteID;
    }

    public String getRemotePW() {
        return remotePW;
    }

    public String getTwitterDigitsId() {
        return twitterDigitsId;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getUserTags() {
        return userTags;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Only the exact value 1 means on; for example, 0 and 2 both give false.
     */
    public boolean isNotifiSound() {
        return (notifySound == 1) ? true : false;
    }

    public void setAvatar(String value) {
        avatar = value;
    }

    public void setDisplay(String value) {
        display = value;
    }

    /**
     * Also called by the name-only constructor.
     */
    public void setFullName(String value) {
        fullName = value;
    }

}
