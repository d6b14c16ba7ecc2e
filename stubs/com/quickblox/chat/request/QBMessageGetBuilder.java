// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.request): filters of a dialog history request.
package com.quickblox.chat.request;

public class QBMessageGetBuilder {
    private boolean markAsRead = true;
    private int limit = 100;
    private int skip;
    private String sortAsc;
    private String greaterField;
    private long greaterValue;

    public QBMessageGetBuilder markAsRead(boolean markAsRead) {
        this.markAsRead = markAsRead;
        return this;
    }

    public QBMessageGetBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public QBMessageGetBuilder setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public QBMessageGetBuilder sortAsc(String field) {
        this.sortAsc = field;
        return this;
    }

    /** Only messages whose field (a time in seconds) is greater than value. */
    public QBMessageGetBuilder gt(String field, long value) {
        // Only one such filter is kept, so a second gt call replaces the first, whereas the SDK's
        // request builder adds each rule it is given to the query.
        this.greaterField = field;
        this.greaterValue = value;
        return this;
    }

    public boolean isMarkAsRead() {
        return markAsRead;
    }

    public int getLimit() {
        return limit;
    }

    public int getSkip() {
        return skip;
    }

    public String getSortAsc() {
        return sortAsc;
    }

    public String getGreaterField() {
        return greaterField;
    }

    public long getGreaterValue() {
        return greaterValue;
    }
}
