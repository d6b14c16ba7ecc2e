// Stand-in for the QuickBlox Android SDK (com.quickblox.core.request): limit and skip of a list request.
package com.quickblox.core.request;

public class QBRequestGetBuilder {
    private int limit = 100;
    private int skip;

    public QBRequestGetBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public QBRequestGetBuilder setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public int getSkip() {
        return skip;
    }
}
