/* Stand-in for the GCM network manager's TaskParams (play-services-gcm is served by no registry). */
package com.google.android.gms.gcm;

public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }
}
