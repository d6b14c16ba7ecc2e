/*
 * Stand-in for the GCM network manager's PeriodicTask (play-services-gcm is served by no registry): a task
 * that runs every period seconds, within flex seconds before the end of each period.
 */
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    final long periodSeconds;
    final long flexSeconds;

    private PeriodicTask(Builder builder) {
        super(builder.tag, builder.serviceName, builder.requiredNetwork, builder.persisted, builder.requiresCharging,
                builder.updateCurrent);
        periodSeconds = builder.period;
        // The flex is kept, but this stub's GcmNetworkManager runs the task only at the end of
        // each full period, where the real scheduler may run it anywhere in the last flex seconds.
        flexSeconds = builder.flex;
    }

    public static class Builder {
        private String tag;
        private String serviceName;
        private int requiredNetwork;
        private boolean persisted;
        private boolean requiresCharging;
        private boolean updateCurrent;
        private long period = -1;
        private long flex = -1;

        public Builder setPeriod(long periodSeconds) {
            period = periodSeconds;
            return this;
        }

        public Builder setFlex(long flexSeconds) {
            flex = flexSeconds;
            return this;
        }

        public Builder setRequiredNetwork(int network) {
            requiredNetwork = network;
            return this;
        }

        public Builder setTag(String value) {
            tag = value;
            return this;
        }

        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return this;
        }

        /**
         * Nothing reads persisted, and this stub's manager keeps its schedule only in memory, so
         * no task outlives the process, unlike a persisted real task, which survives a reboot.
         */
        public Builder setPersisted(boolean value) {
            persisted = value;
            return this;
        }

        public Builder setRequiresCharging(boolean value) {
            requiresCharging = value;
            return this;
        }

        public Builder setUpdateCurrent(boolean value) {
            updateCurrent = value;
            return this;
        }

        public PeriodicTask build() {
            if (tag == null || serviceName == null || period < 0) {
                throw new IllegalArgumentException("a periodic task needs a tag, a service and a period");
            }
            if (flex < 0) {
                flex = period;
            }
            return new PeriodicTask(this);
        }
    }
}
