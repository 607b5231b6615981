// Stand-in for Realm Java's io.realm.RealmObject, base class of the stored models. An object is
// managed once it lives in a store of the in-memory stand-in (InMemoryStore); the transient fields
// below are that store's bookkeeping and are not part of the model.
package io.realm;

import java.util.Map;

public abstract class RealmObject implements RealmModel {
    transient InMemoryStore realm$store;
    transient boolean realm$deleted;
    transient Map<String, Object> realm$extra;

    public final boolean isValid() {
        return RealmObject.isValid(this);
    }

    public static <E extends RealmModel> boolean isValid(E object) {
        if (!(object instanceof RealmObject) || ((RealmObject) object).realm$store == null) {
            return object != null;
        }
        RealmObject ro = (RealmObject) object;
        return !ro.realm$deleted && ro.realm$store.openCount > 0;
    }

    public boolean isManaged() {
        return RealmObject.isManaged(this);
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        return object instanceof RealmObject && ((RealmObject) object).realm$store != null;
    }

    public final void deleteFromRealm() {
        RealmObject.deleteFromRealm(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        if (!isManaged(object)) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (!isValid(object)) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        InMemoryStore store = ((RealmObject) object).realm$store;
        store.delete(store.typedTable(object.getClass()), object);
    }
}
