/*
 * Checks by exact name whether a process appears in the ActivityManager list of running app
 * processes. It returns false when the service or the list is unavailable.
 */
package com.tellanix.uim.service;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtils {

    public static boolean isProcessRunning(Context context, String processName) {

        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am == null) return false;

        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

        boolean isRunning = false;

        try {
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (processName.equals(info.processName)) {
                    isRunning = true;
                    break;
                }
            }
        } catch (NullPointerException ignored) {
        }

        return isRunning;
    }
}
