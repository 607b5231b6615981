// Stand-in for Realm Java's io.realm.CompactOnLaunchCallback.
package io.realm;

public interface CompactOnLaunchCallback {
    boolean shouldCompact(long totalBytes, long usedBytes);
}
