// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.stats.QBRTCStatsReport): one periodic
// report on a connected peer. The audio is a device, so the level follows the peer's microphone only: a fixed
// speaking level while its audio track is enabled, 0 while muted.
package com.quickblox.videochat.webrtc.stats;

public class QBRTCStatsReport {
    private final String audioReceivedBitrate;
    private final String audioReceivedOutputLevel;

    public QBRTCStatsReport(String audioReceivedBitrate, String audioReceivedOutputLevel) {
        this.audioReceivedBitrate = audioReceivedBitrate;
        this.audioReceivedOutputLevel = audioReceivedOutputLevel;
    }

    public String getAudioReceivedBitrate() {
        return audioReceivedBitrate;
    }

    public String getAudioReceivedOutputLevel() {
        return audioReceivedOutputLevel;
    }

    @Override
    public String toString() {
        return "QBRTCStatsReport{audioReceivedBitrate=" + audioReceivedBitrate + ", audioReceivedOutputLevel="
                + audioReceivedOutputLevel + "}";
    }
}
