// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.callbacks): the periodic stats report
// of each connected peer.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.stats.QBRTCStatsReport;

public interface QBRTCStatsReportCallback {
    void onStatsReportUpdate(QBRTCStatsReport report, Integer userId);
}
