package com.tellanix.uim.manager.realm.entities;

import android.text.TextUtils;

import com.tellanix.uim.manager.realm.FriendStatus;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * Realm-persisted chat user, keyed by the QuickBlox user id. type holds a FriendStatus code
 * (FriendStatus.toCode()). Two instances are equal when their ids match.
 */
public class User extends RealmObject {

    @PrimaryKey
    private long id;
    // The QuickBlox login, also shown as the user's ID (the one others find the user by).
    private String name;
    // The full name (the id as long as the user has given none).
    private String displayName;
    // My label for this contact.
    private String rename;
    private String note;
    private String avatar;
    private Integer blobID;
    private int type;
    private boolean favorite;
    private boolean delete;
    private boolean unfriended;
    // Whether the user accepted our contact request (QuickbloxManager.onContactResponse).
    private boolean online;
    private RealmList<String> tags;

    public User() {
        this.type = FriendStatus.UnKnown.toCode();
        this.tags = new RealmList<>();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The name shown: my label for the user when set, else the full name, else the login. */
    public String getName() {
        return !TextUtils.isEmpty(rename) ? rename : !TextUtils.isEmpty(displayName) ? displayName : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogin() {
        return name;
    }

    public String getUniqueId() {
        return name;
    }

    /** As the contact list shows it: the label when set, else the name (AppRealmMigration 18). */
    public String getDisplayName() {
        return getName();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRename() {
        return rename;
    }

    public void setRename(String rename) {
        this.rename = rename;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Integer getBlobID() {
        return blobID;
    }

    public void setBlobID(Integer blobID) {
        this.blobID = blobID;
    }

    public int getType() {
        return type;
    }

    public void setType(FriendStatus type) {
        this.type = type.toCode();
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isUnfriended() {
        return unfriended;
    }

    public void setUnfriended(boolean unfriended) {
        this.unfriended = unfriended;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public RealmList<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags.clear();
        if (tags != null) {
            this.tags.addAll(tags);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof User && ((User) obj).getId() == this.getId();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
