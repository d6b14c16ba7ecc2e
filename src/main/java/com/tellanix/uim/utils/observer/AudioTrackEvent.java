/*
 * Mutable event naming a user by id. The local-track and remove flags both start false until their
 * setters are called.
 */
package com.tellanix.uim.utils.observer;

public class AudioTrackEvent {
    private Integer userID;
    private boolean localTrack;
    private boolean remove;

    public AudioTrackEvent(Integer id) {
        userID = id;
    }

    public Integer getUserID() {
        return userID;
    }

    public boolean isLocalTrack() {
        return localTrack;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setLocalTrack(boolean isLocal) {
        localTrack = isLocal;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }
}
