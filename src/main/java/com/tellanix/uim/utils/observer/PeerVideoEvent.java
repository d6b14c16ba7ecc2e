package com.tellanix.uim.utils.observer;

/**
 * Event naming a user by id, with an enable flag that starts false.
 */
public class PeerVideoEvent {
    private Integer userID;
    private boolean enable;

    public PeerVideoEvent(Integer id) {
        userID = id;
    }

    public Integer getUserID() {
        return userID;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
