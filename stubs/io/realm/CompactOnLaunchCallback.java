// Stand-in for io.realm.CompactOnLaunchCallback (Realm Java): the type of the app's compaction rule.
package io.realm;

public interface CompactOnLaunchCallback {
    boolean shouldCompact(long totalBytes, long usedBytes);
}
