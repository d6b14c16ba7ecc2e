/*
 * Stand-in for the GCM network manager (com.google.android.gms:play-services-gcm), which no package registry
 * serves: the base of the tasks that GcmNetworkManager schedules, with what PeriodicTask needs.
 */
package com.google.android.gms.gcm;

public abstract class Task {
    final String tag;
    final String serviceName;
    final int requiredNetwork;
    final boolean persisted;
    final boolean requiresCharging;
    final boolean updateCurrent;

    Task(String tag, String serviceName, int requiredNetwork, boolean persisted, boolean requiresCharging,
            boolean updateCurrent) {
        this.tag = tag;
        this.serviceName = serviceName;
        this.requiredNetwork = requiredNetwork;
        this.persisted = persisted;
        this.requiresCharging = requiresCharging;
        this.updateCurrent = updateCurrent;
    }
}
