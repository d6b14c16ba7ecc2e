// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.model): one contact of the roster, with the
// real Smack subscription type and pending status.
package com.quickblox.chat.model;

import org.jivesoftware.smack.roster.packet.RosterPacket;

public class QBRosterEntry {
    private final Integer userId;
    private final RosterPacket.ItemType type;
    private final RosterPacket.ItemStatus status;

    public QBRosterEntry(Integer userId, RosterPacket.ItemType type, RosterPacket.ItemStatus status) {
        this.userId = userId;
        this.type = type;
        this.status = status;
    }

    public Integer getUserId() {
        return userId;
    }

    public RosterPacket.ItemType getType() {
        return type;
    }

    public RosterPacket.ItemStatus getStatus() {
        return status;
    }
}
