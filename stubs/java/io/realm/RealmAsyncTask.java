// Stand-in for Realm Java's io.realm.RealmAsyncTask (handle of executeTransactionAsync).
package io.realm;

public interface RealmAsyncTask {
    void cancel();

    boolean isCancelled();
}
