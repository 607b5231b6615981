// Stand-in for Realm Java's io.realm.exceptions.RealmMigrationNeededException: thrown when a stored
// schema version is below the configured one and the configuration has no migration.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
    /**
     * The path is ignored and there is no getPath(), unlike Realm's exception, which keeps it.
     */
    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage);
    }
}
