// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.model): a named privacy (block) list.
package com.quickblox.chat.model;

import java.util.ArrayList;
import java.util.List;

public class QBPrivacyList {
    private final List<QBPrivacyListItem> items;
    private final String name;

    public QBPrivacyList(List<QBPrivacyListItem> items, String name) {
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
        this.name = name;
    }

    public List<QBPrivacyListItem> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
