/*
 * Defines the Realm-stored entry for one call with a peer: its start and end times, direction, and
 * missed and perused flags. Instances are plain getters and setters keyed by a string primary key.
 * On a managed instance, each setter must run inside a Realm write transaction.
 */
package com.tellanix.uim.manager.realm.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class CallRecord extends RealmObject {
    /**
     * The primary key, so Realm keeps at most one stored record for each id.
     */
    @PrimaryKey
    private String id;

    private long peerId;
    /**
     * Both dates stay null until set, since the constructor leaves them unassigned.
     */
    private Date startAt;
    private Date endAt;
    private boolean outGoing;
    private boolean miss;
    private boolean perused;

    /**
     * A new record starts with peerId 0 and with outGoing, miss and perused all true. Each flag
     * that does not hold must be cleared explicitly.
     */
    public CallRecord() {
        this.peerId = 0;
        this.outGoing = true;
        this.miss = true;
        this.perused = true;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getPeerId() {
        return peerId;
    }

    public void setPeerId(long peerId) {
        this.peerId = peerId;
    }

    public Date getStartAt() {
        return startAt;
    }

    public void setStartAt(Date startAt) {
        this.startAt = startAt;
    }

    public Date getEndAt() {
        return endAt;
    }

    public void setEndAt(Date endAt) {
        this.endAt = endAt;
    }

    public boolean isOutGoing() {
        return outGoing;
    }

    public void setOutGoing(boolean outGoing) {
        this.outGoing = outGoing;
    }

    public boolean isMiss() {
        return miss;
    }

    public void setMiss(boolean miss) {
        this.miss = miss;
    }

    public boolean isPerused() {
        return perused;
    }

    public void setPerused(boolean perused) {
        this.perused = perused;
    }
}
