// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy (implemented by generated proxies; the
// in-memory stand-in store makes none, so the models' "instanceof RealmObjectProxy" checks are false).
package io.realm.internal;

/**
 * Only realm$injectObjectContext() is declared here; Realm's interface also declares
 * realmGet$proxyState().
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
