/*
 * BaseActivity reloads its playlists page on success and does nothing on failure.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

/** Result of moving the users' local playlists online (RealmHelper.migrateUsersToOnlinePlaylists). */
public interface MigrationInterface {
    void onMigrationSuccess();

    void onMigrationFailure();
}
