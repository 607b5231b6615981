// Stand-in for Realm Java's io.realm.DynamicRealmObject: one stored object of the in-memory store,
// read and written by field name (fields a migration added that the model class lacks are kept beside
// the object).
package io.realm;

public class DynamicRealmObject extends RealmObject {
    private final InMemoryStore store;
    private final InMemoryStore.Table table;
    private final Object row;

    DynamicRealmObject(InMemoryStore store, InMemoryStore.Table table, Object row) {
        this.store = store;
        this.table = table;
        this.row = row;
        this.realm$store = store;
    }

    public boolean hasField(String fieldName) {
        return fieldName != null && table.fields.containsKey(fieldName);
    }

    private Object value(String fieldName) {
        if (!hasField(fieldName)) {
            throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
        }
        return InMemoryStore.has(row, fieldName) ? InMemoryStore.get(row, fieldName) : null;
    }

    /**
     * A field holding another type gives ClassCastException here, where Realm throws
     * IllegalArgumentException.
     */
    public String getString(String fieldName) {
        return (String) value(fieldName);
    }

    public int getInt(String fieldName) {
        return ((Number) value(fieldName)).intValue();
    }

    public DynamicRealmObject getObject(String fieldName) {
        Object v = value(fieldName);
        if (v == null) {
            return null;
        }
        InMemoryStore.Table target = store.table(table.links.get(fieldName));
        return new DynamicRealmObject(store, target != null ? target : store.typedTable(v.getClass()), v);
    }

    public void set(String fieldName, Object value) {
        store.checkInTransaction();
        if (!hasField(fieldName)) {
            throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
        }
        if (value instanceof DynamicRealmObject) {
            value = ((DynamicRealmObject) value).row;
        }
        // Only numbers are converted to the field's type here; Realm also parses numbers and
        // booleans given as strings.
        InMemoryStore.set(row, fieldName, InMemoryStore.coerce(value, table.fields.get(fieldName)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DynamicRealmObject && ((DynamicRealmObject) o).row == row;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(row);
    }
}
