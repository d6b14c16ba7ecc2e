/*
 * Stores one room for Realm, together with its settings, its counters and the users and messages
 * in it. The constructor sets date to the creation time, turns notifications on and starts both
 * lists empty, so a new room never has null lists. The other members are plain accessors, except
 * getSecs, which derives seconds from date, and addOccupant, which skips users already present.
 * Both equals and hashCode rest on id alone.
 */
package com.tellanix.uim.manager.realm.entities;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-persisted chat room (a QuickBlox dialog), keyed by the dialog id. type holds the DialogType
 * string. Two instances are equal when their ids match.
 */
public class Room extends RealmObject {

    @PrimaryKey
    private String id;
    private String type;
    private String name;
    private String jid;
    /**
     * Holds a user id: RoomViewModel.isOwner compares it with the own user's id.
     */
    private long creater;
    private String photoID;
    private String photoPath;
    private Date date;
    // Named like its stored column: queries and sorts use "update_date".
    private Date update_date;
    private boolean allowNotification;
    private boolean allowInvite;
    private boolean allowAddFriends;
    private boolean forbidsTalking;
    /**
     * RoomViewModel reports a room with this flag set to its listener as deleted, the same as a
     * room that is no longer stored.
     */
    private boolean delete;
    private long deleteDate;
    private int unreadMessages;
    private int knockBy;
    /**
     * RoomViewModel reads occupant ids from this list, and RoomDiffCallback compares those ids in
     * list order.
     */
    private RealmList<User> occupants;
    /**
     * RoomDiffCallback compares only the size of this list.
     */
    private RealmList<Message> messages;

    public Room() {
        this.date = new Date();
        this.allowNotification = true;
        this.occupants = new RealmList<>();
        this.messages = new RealmList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoomType() {
        return type;
    }

    public void setRoomType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public long getCreater() {
        return creater;
    }

    public void setCreater(long creater) {
        this.creater = creater;
    }

    public String getPhotoID() {
        return photoID;
    }

    /**
     * Writes photoID, the value that getPhotoID returns.
     */
    public void setPhoto(String photoID) {
        this.photoID = photoID;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The date in whole seconds, as QuickBlox gives message times.
     */
    public long getSecs() {
        // Integer division drops the milliseconds, so 1,500 ms gives 1. If setDate(null) was
        // called, this throws NullPointerException.
        return date.getTime() / 1000L;
    }

    public Date getUpdateDate() {
        return update_date;
    }

    public void setUpdateDate(Date updateDate) {
        this.update_date = updateDate;
    }

    public boolean isAllowNotification() {
        return allowNotification;
    }

    public void setAllowNotification(boolean allowNotification) {
        this.allowNotification = allowNotification;
    }

    public boolean isAllowInvite() {
        return allowInvite;
    }

    public void setAllowInvite(boolean allowInvite) {
        this.allowInvite = allowInvite;
    }

    public boolean isAllowAddFriends() {
        return allowAddFriends;
    }

    public void setAllowAddFriends(boolean allowAddFriends) {
        this.allowAddFriends = allowAddFriends;
    }

    public boolean isForbidsTalking() {
        return forbidsTalking;
    }

    public void setForbidsTalking(boolean forbidsTalking) {
        this.forbidsTalking = forbidsTalking;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public long getDeleteDate() {
        return deleteDate;
    }

    public void setDeleteDate(long deleteDate) {
        this.deleteDate = deleteDate;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public int getKnockBy() {
        return knockBy;
    }

    public void setKnockBy(int knockBy) {
        this.knockBy = knockBy;
    }

    public RealmList<User> getOccupants() {
        return occupants;
    }

    public void addOccupant(User user) {
        // contains goes through User.equals, which compares ids, so a second User with an id
        // already in the list is skipped even when its other fields differ.
        if (!occupants.contains(user)) {
            occupants.add(user);
        }
    }

    public RealmList<Message> getMessages() {
        return messages;
    }

    @Override
    public boolean equals(Object obj) {
        // Objects.equals makes two rooms that both lack an id compare equal.
        return obj instanceof Room && java.util.Objects.equals(((Room) obj).getId(), this.getId());
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal ids give equal hashes, and a missing id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
