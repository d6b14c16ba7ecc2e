// Stand-in for the QuickBlox Android SDK (com.quickblox.core.server): a request, run by the in-process
// backend (com.quickblox.backend) and answered later on its dispatcher thread.
package com.quickblox.core.server;

import com.quickblox.core.QBEntityCallback;

public interface Performer<T> {
    void performAsync(QBEntityCallback<T> callback);
}
