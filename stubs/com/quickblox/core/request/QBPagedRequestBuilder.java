// Stand-in for the QuickBlox Android SDK (com.quickblox.core.request): page and page size of a list request.
package com.quickblox.core.request;

public class QBPagedRequestBuilder {
    private final int perPage;
    private final int page;

    public QBPagedRequestBuilder(int perPage, int page) {
        this.perPage = perPage;
        this.page = page;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getPage() {
        return page;
    }
}
