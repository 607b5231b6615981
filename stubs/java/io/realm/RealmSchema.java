// Stand-in for Realm Java's io.realm.RealmSchema: the classes of a store of the in-memory stand-in,
// as seen from a migration.
package io.realm;

public class RealmSchema {
    private final InMemoryStore store;

    RealmSchema(InMemoryStore store) {
        this.store = store;
    }

    public RealmObjectSchema get(String className) {
        InMemoryStore.Table t = store.table(className);
        return t == null ? null : new RealmObjectSchema(store, t);
    }

    public RealmObjectSchema create(String className) {
        return new RealmObjectSchema(store, store.createTable(className));
    }
}
