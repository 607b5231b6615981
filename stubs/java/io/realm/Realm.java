// Stand-in for Realm Java's io.realm.Realm over the in-memory store of this folder (InMemoryStore):
// instances, transactions (async ones on a worker thread, callbacks on the caller's looper), queries,
// copies in and out, schema versions and migrations.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import io.realm.exceptions.RealmMigrationNeededException;

public class Realm extends BaseRealm {
    static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "realm-async-transaction");
        t.setDaemon(true);
        return t;
    });

    Realm(RealmConfiguration configuration) {
        super(configuration, openStore(configuration));
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    // ---- instances and configuration

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        filesDir = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // Each call builds a new Realm over the configured store, unlike Realm Java, which hands
        // back a reference-counted instance cached per thread and configuration, so two calls on
        // one thread here give two separate instances.
        return new Realm(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(configuration);
    }

    /** Opens the configured store, migrating it (or failing) when its schema version is older. */
    static InMemoryStore openStore(RealmConfiguration configuration) {
        InMemoryStore existing = InMemoryStore.find(configuration);
        // Only the stored schema version number is compared, and only while no instance has the
        // store open. Realm Java also compares the model schema, so it asks for a migration when
        // the classes change but the version stays the same; this stub never does.
        if (existing != null && existing.version != configuration.getSchemaVersion() && existing.openCount == 0) {
            if (existing.version > configuration.getSchemaVersion()) {
                throw new IllegalArgumentException(String.format("Provided schema version %d is less than last set version %d.", configuration.getSchemaVersion(), existing.version));
            }
            if (configuration.getMigration() != null) {
                migrate(existing, configuration, configuration.getMigration());
            } else if (configuration.shouldDeleteRealmIfMigrationNeeded()) {
                InMemoryStore.delete(configuration);
            } else {
                throw new RealmMigrationNeededException(configuration.getPath(), "Migration is required due to the following errors:\n- Property version changed from " + existing.version + " to " + configuration.getSchemaVersion());
            }
        }
        return InMemoryStore.open(configuration);
    }

    public static void migrateRealm(RealmConfiguration configuration, RealmMigration migration) throws FileNotFoundException {
        InMemoryStore existing = InMemoryStore.find(configuration);
        if (existing == null) {
            throw new FileNotFoundException("Cannot migrate a Realm file that doesn't exist: " + configuration.getPath());
        }
        if (migration == null && configuration.getMigration() == null) {
            throw new RealmMigrationNeededException(configuration.getPath(), "RealmMigration must be provided.");
        }
        if (existing.version < configuration.getSchemaVersion()) {
            migrate(existing, configuration, migration != null ? migration : configuration.getMigration());
        }
    }

    private static void migrate(InMemoryStore store, RealmConfiguration configuration, RealmMigration migration) {
        if (store.openCount > 0) {
            throw new IllegalStateException("Cannot migrate a Realm file which is already opened: " + configuration.getPath());
        }
        DynamicRealm realm = DynamicRealm.getInstance(configuration, InMemoryStore.open(configuration));
        try {
            realm.beginTransaction();
            migration.migrate(realm, store.version, configuration.getSchemaVersion());
            store.version = configuration.getSchemaVersion();
            realm.commitTransaction();
        } catch (RuntimeException e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            throw e;
        } finally {
            realm.close();
        }
    }

    public static boolean compactRealm(RealmConfiguration configuration) {
        InMemoryStore existing = InMemoryStore.find(configuration);
        // Nothing is compacted. The method only reports whether no instance holds the store, which
        // includes a store that does not exist, whereas Realm Java rewrites the file to reclaim
        // space.
        return existing == null || existing.openCount == 0;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        return executeTransactionAsync(transaction, null, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        return executeTransactionAsync(transaction, onSuccess, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        return executeTransactionAsync(transaction, null, onError);
    }

    public RealmAsyncTask executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess, final Transaction.OnError onError) {
        checkIfValid();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Looper looper = Looper.myLooper();
        if ((onSuccess != null || onError != null) && looper == null) {
            throw new IllegalStateException("Your Realm is opened from a thread without a Looper. Async transaction callbacks can only be invoked from a thread with a Looper.");
        }
        final Handler handler = looper != null ? new Handler(looper) : null;
        final Future<?> future = ASYNC.submit(() -> {
            Realm background = Realm.getInstance(configuration);
            Throwable failure = null;
            try {
                background.executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            } finally {
                background.close();
            }
            final Throwable error = failure;
            if (handler != null && error == null && onSuccess != null) {
                handler.post(onSuccess::onSuccess);
            } else if (handler != null && error != null && onError != null) {
                handler.post(() -> onError.onError(error));
            } else if (error != null && handler != null) {
                handler.post(() -> {
                    throw new RuntimeException("Async transaction failed", error);
                });
            }
        });
        return new RealmAsyncTask() {
            @Override
            public void cancel() {
                future.cancel(false);
            }

            @Override
            public boolean isCancelled() {
                return future.isCancelled();
            }
        };
    }

    // ---- objects

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(store, store.typedTable(clazz), false);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkIfValid();
        return (E) store.create(clazz, null, false);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkIfValid();
        return (E) store.create(clazz, primaryKeyValue, true);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealm(E object, ImportFlag... flags) {
        checkCopyIn(object);
        // The ImportFlag values are ignored here and in copyToRealmOrUpdate, so a flag such as
        // CHECK_SAME_VALUES_BEFORE_SET changes nothing, unlike Realm Java.
        return (E) store.copyIn(object, false, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object, ImportFlag... flags) {
        checkCopyIn(object);
        if (store.typedTable(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass().toString());
        }
        return (E) store.copyIn(object, true, new IdentityHashMap<>());
    }

    private void checkCopyIn(RealmModel object) {
        checkIfValid();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        store.checkInTransaction();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkIfValid();
        return (E) store.copyOut(realmObject, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkIfValid();
        List<E> out = new ArrayList<>();
        if (realmObjects == null) {
            return out;
        }
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E object : realmObjects) {
            out.add((E) store.copyOut(object, done));
        }
        return out;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkIfValid();
        InMemoryStore.Table t = store.typedTable(clazz);
        for (Object row : new ArrayList<>(t.rows)) {
            store.delete(t, row);
        }
    }
}
