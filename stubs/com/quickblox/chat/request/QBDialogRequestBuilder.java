// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.request): occupant changes of a dialog update.
package com.quickblox.chat.request;

import com.quickblox.core.request.QBRequestUpdateBuilder;

public class QBDialogRequestBuilder extends QBRequestUpdateBuilder {
    private int[] added = new int[0];
    private int[] removed = new int[0];

    public QBDialogRequestBuilder addUsers(int... userIds) {
        this.added = userIds;
        return this;
    }

    public QBDialogRequestBuilder removeUsers(int... userIds) {
        this.removed = userIds;
        return this;
    }

    public int[] getAddedUsers() {
        return added;
    }

    public int[] getRemovedUsers() {
        return removed;
    }
}
