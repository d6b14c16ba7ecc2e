/*
 * Holds an audio level and the user it belongs to. The level can be set from a number or parsed
 * from text.
 */
package com.tellanix.uim.utils.observer.model;

public class AudioLevelEvent {
    private int level;
    private Integer userID;

    public int getLevel() {
        return level;
    }

    public Integer getUserID() {
        return userID;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
    }

    /**
     * A null string sets level 0. Other non-numeric text makes Integer.valueOf throw
     * NumberFormatException.
     */
    public void setLevel(String s) {
        this.level = Integer.valueOf(s == null ? "0" : s);
    }
}
