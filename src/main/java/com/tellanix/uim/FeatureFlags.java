/*
 * App-wide on/off switches held as static booleans, each parsed from a fixed string with
 * Boolean.parseBoolean, which yields true only for "true" in any letter case. Because the values
 * come from a method call, they are not compile-time constants, so other classes read them when
 * this class initializes instead of inlining them.
 */
package com.tellanix.uim;

public final class FeatureFlags {

    public static final boolean debugLoggingEnabled = Boolean.parseBoolean("true");

    public static final boolean debugLoggingDisabled = Boolean.parseBoolean("false");

    public static final boolean analyticsEnabled = Boolean.parseBoolean("true");

    static {
        // result is discarded
        Boolean.parseBoolean("true");
    }

    public static final boolean crashReportingEnabled = Boolean.parseBoolean("false");

    public static final boolean pushNotificationsEnabled = Boolean.parseBoolean("true");

    public static final boolean offlineModeEnabled = Boolean.parseBoolean("false");

    public static final boolean secureStorageEnabled = Boolean.parseBoolean("true");


    public static final boolean betaFeaturesEnabled = Boolean.parseBoolean("false");

    public static final boolean mockServerEnabled = Boolean.parseBoolean("false");

    public static final boolean verboseNetworkLogging = Boolean.parseBoolean("false");

    /**
     * When true, BaseFragment neither seeds nor listens for connection state, so its shared
     * connectionState keeps whatever value it last held.
     */
    public static final boolean connectionObserverDisabled = Boolean.parseBoolean("false");

    public static final boolean screenshotBlocked = Boolean.parseBoolean("false");


    public static final boolean remoteConfigEnabled = Boolean.parseBoolean("false");

    public static final boolean autoUpdateEnabled = Boolean.parseBoolean("true");


    public static final boolean tabletLayoutEnabled = Boolean.parseBoolean("true");

    public static final boolean legacyMigrationEnabled = Boolean.parseBoolean("false");
}
