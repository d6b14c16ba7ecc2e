// Stand-in for the QuickBlox Android SDK (com.quickblox.core.model): an entity with a server id.
package com.quickblox.core.model;

public class QBEntity {
    protected Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
