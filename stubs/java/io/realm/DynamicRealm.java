// Stand-in for Realm Java's io.realm.DynamicRealm: string-named access to the in-memory store of this
// folder, as given to a migration (RealmMigration.migrate) to read and change the schema and the rows.
package io.realm;

public class DynamicRealm extends BaseRealm {
    private DynamicRealm(RealmConfiguration configuration, InMemoryStore store) {
        super(configuration, store);
    }

    /**
     * Package-private here and given an opened store; Realm's public getInstance opens from the
     * configuration alone.
     */
    static DynamicRealm getInstance(RealmConfiguration configuration, InMemoryStore openedStore) {
        return new DynamicRealm(configuration, openedStore);
    }

    public RealmSchema getSchema() {
        checkIfValid();
        return new RealmSchema(store);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        checkIfValid();
        InMemoryStore.Table table = store.table(className);
        if (table == null) {
            throw new IllegalArgumentException("Class does not exist in the Realm and cannot be queried: " + className);
        }
        return new RealmQuery<>(store, table, true);
    }
}
