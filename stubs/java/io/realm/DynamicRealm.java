// Stand-in for Realm Java's io.realm.DynamicRealm: string-named access to the in-memory store of this
// folder, used by migrations (RealmMigration.migrate) to read and change the schema and the rows.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicRealm {
    private final RealmConfiguration configuration;
    final InMemoryStore store;
    private boolean closed;
    private boolean inTransaction;

    private DynamicRealm(RealmConfiguration configuration, InMemoryStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(configuration, InMemoryStore.open(configuration));
    }

    static DynamicRealm getInstance(RealmConfiguration configuration, InMemoryStore openedStore) {
        return new DynamicRealm(configuration, openedStore);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public long getVersion() {
        return store.version;
    }

    public RealmSchema getSchema() {
        checkIfValid();
        return new RealmSchema(store);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        checkIfValid();
        return new RealmQuery<>(store, store.table(className), true);
    }

    public DynamicRealmObject createObject(String className) {
        return create(className, null, false);
    }

    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        return create(className, primaryKeyValue, true);
    }

    private DynamicRealmObject create(String className, Object key, boolean withKey) {
        checkIfValid();
        InMemoryStore.Table t = store.table(className);
        if (t == null) {
            throw new IllegalArgumentException("Class '" + className + "' does not exist.");
        }
        if (t.type != null) {
            return new DynamicRealmObject(store, t, store.create(t.type, key, withKey));
        }
        store.checkInTransaction();
        if (withKey != (t.primaryKey != null)) {
            throw new IllegalArgumentException(withKey ? "'" + className + "' has no primary key defined." : "'" + className + "' has a primary key, use 'createObject(String, Object)' instead.");
        }
        if (withKey && store.findByKey(t, key) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + key + " .");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> f : t.fields.entrySet()) {
            row.put(f.getKey(), RealmList.class.isAssignableFrom(f.getValue()) ? store.newList() : InMemoryStore.defaultValue(f.getValue()));
        }
        if (withKey) {
            row.put(t.primaryKey, InMemoryStore.coerce(key, t.fields.get(t.primaryKey)));
        }
        t.rows.add(row);
        return new DynamicRealmObject(store, t, row);
    }

    public void delete(String className) {
        checkIfValid();
        InMemoryStore.Table t = store.table(className);
        if (t != null) {
            for (Object row : new ArrayList<>(t.rows)) {
                store.delete(t, row);
            }
        }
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

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public interface Transaction {
        void execute(DynamicRealm realm);
    }

    public boolean isClosed() {
        return closed;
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
