// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.model): a dialog's custom data.
package com.quickblox.chat.model;

import com.quickblox.core.model.QBBaseCustomObject;

public class QBDialogCustomData extends QBBaseCustomObject {
    public QBDialogCustomData(String className) {
        super(className);
    }
}
