// Stand-in for Realm Java's io.realm.DynamicRealm: string-named access to the in-memory store of this
// folder, as given to a migration (RealmMigration.migrate) to read and change the schema and the rows.
package io.realm;

public class DynamicRealm {
    private final RealmConfiguration configuration;
    final InMemoryStore store;
    private boolean closed;
    private boolean inTransaction;

    private DynamicRealm(RealmConfiguration configuration, InMemoryStore store) {
        this.configuration = configuration;
        this.store = store;
    }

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

    public void beginTransaction() {
        checkIfValid();
        if (inTransaction || store.isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction for " + configuration.getPath());
        }
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkIfValid();
        inTransaction = false;
        store.commit();
    }

    public void cancelTransaction() {
        checkIfValid();
        inTransaction = false;
        store.cancel();
    }

    public boolean isInTransaction() {
        return !closed && inTransaction;
    }

    public void close() {
        if (!closed) {
            if (inTransaction) {
                cancelTransaction();
            }
            closed = true;
            store.close();
        }
    }

    private void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
