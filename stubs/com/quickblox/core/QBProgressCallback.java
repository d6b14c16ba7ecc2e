// Stand-in for the QuickBlox Android SDK (com.quickblox.core): upload progress callback.
package com.quickblox.core;

public interface QBProgressCallback {
    void onProgressUpdate(int progress);
}
