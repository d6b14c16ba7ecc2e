// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.QBRTCConfig): call settings. The answer
// time bounds how long a call rings, the dialing interval paces the offers repeated to opponents that have not
// answered yet; the stats interval paces the stats reports of connected peers. The ICE
// servers are kept only: peers are joined in process.
package com.quickblox.videochat.webrtc;

import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

public class QBRTCConfig {
    private static boolean debugEnabled;
    private static List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    private static long answerTimeInterval = 60;
    private static long dialingTimeInterval = 5;
    private static long statsReportInterval;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setIceServerList(List<PeerConnection.IceServer> servers) {
        iceServers = new ArrayList<>(servers);
    }

    public static List<PeerConnection.IceServer> getIceServerList() {
        return iceServers;
    }

    /** Seconds a call may ring before it counts as not answered. */
    public static void setAnswerTimeInterval(long seconds) {
        answerTimeInterval = seconds;
    }

    public static long getAnswerTimeInterval() {
        return answerTimeInterval;
    }

    /** Seconds between the offers sent to an opponent that has not answered yet. */
    public static void setDialingTimeInterval(long seconds) {
        dialingTimeInterval = seconds;
    }

    public static long getDialingTimeInterval() {
        return dialingTimeInterval;
    }

    /** Seconds between stats reports; 0 sends none. */
    public static void setStatsReportInterval(long seconds) {
        statsReportInterval = seconds;
    }

    public static long getStatsReportInterval() {
        return statsReportInterval;
    }
}
