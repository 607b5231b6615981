// Stand-in for Realm Java's io.realm.RealmResults: the objects a query of the in-memory store found
// (a snapshot taken when the query ran, from which deleted objects drop out as they do from Realm's live results).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final InMemoryStore store;
    private final InMemoryStore.Table table;
    private final boolean dynamic;
    private final List<Object> rows;

    RealmResults(InMemoryStore store, InMemoryStore.Table table, boolean dynamic, List<Object> rows) {
        this.store = store;
        this.table = table;
        this.dynamic = dynamic;
        this.rows = rows;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int location) {
        Object row = live().get(location);
        return (E) (dynamic ? new DynamicRealmObject(store, table, row) : row);
    }

    @Override
    public int size() {
        return live().size();
    }

    private List<Object> live() {
        rows.removeIf(row -> row instanceof RealmObject && ((RealmObject) row).realm$deleted);
        return rows;
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        List<Object> sorted = new ArrayList<>(rows);
        sorted.sort(RealmQuery.comparator(Collections.singletonList(fieldName), Collections.singletonList(sortOrder)));
        return new RealmResults<>(store, table, dynamic, sorted);
    }

    public boolean deleteAllFromRealm() {
        if (rows.isEmpty()) {
            return false;
        }
        for (Object row : new ArrayList<>(rows)) {
            store.delete(table, row);
        }
        rows.clear();
        return true;
    }
}
