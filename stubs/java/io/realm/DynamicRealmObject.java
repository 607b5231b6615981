// Stand-in for Realm Java's io.realm.DynamicRealmObject: one stored row of the in-memory store, read
// and written by field name (a model instance, or a map for a class made through DynamicRealm).
package io.realm;

import java.util.Date;

public class DynamicRealmObject extends RealmObject {
    private final InMemoryStore store;
    private final InMemoryStore.Table table;
    final Object row;

    DynamicRealmObject(InMemoryStore store, InMemoryStore.Table table, Object row) {
        this.store = store;
        this.table = table;
        this.row = row;
        this.realm$store = store;
    }

    public String getType() {
        return table.name;
    }

    public String[] getFieldNames() {
        return table.fields.keySet().toArray(new String[0]);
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

    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        Object v = value(fieldName);
        return (E) (v instanceof RealmObject || v instanceof java.util.Map ? wrap(fieldName, v) : v);
    }

    public boolean isNull(String fieldName) {
        return value(fieldName) == null;
    }

    public String getString(String fieldName) {
        return (String) value(fieldName);
    }

    public int getInt(String fieldName) {
        return ((Number) value(fieldName)).intValue();
    }

    public long getLong(String fieldName) {
        return ((Number) value(fieldName)).longValue();
    }

    public short getShort(String fieldName) {
        return ((Number) value(fieldName)).shortValue();
    }

    public float getFloat(String fieldName) {
        return ((Number) value(fieldName)).floatValue();
    }

    public double getDouble(String fieldName) {
        return ((Number) value(fieldName)).doubleValue();
    }

    public boolean getBoolean(String fieldName) {
        return (Boolean) value(fieldName);
    }

    public Date getDate(String fieldName) {
        return (Date) value(fieldName);
    }

    public DynamicRealmObject getObject(String fieldName) {
        Object v = value(fieldName);
        return v == null ? null : wrap(fieldName, v);
    }

    private DynamicRealmObject wrap(String fieldName, Object v) {
        InMemoryStore.Table target = store.table(table.links.get(fieldName));
        return new DynamicRealmObject(store, target != null ? target : table, v);
    }

    public void set(String fieldName, Object value) {
        store.checkInTransaction();
        if (!hasField(fieldName)) {
            throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
        }
        if (value instanceof DynamicRealmObject) {
            value = ((DynamicRealmObject) value).row;
        }
        InMemoryStore.set(row, fieldName, InMemoryStore.coerce(value, table.fields.get(fieldName)));
    }

    public void setString(String fieldName, String value) {
        set(fieldName, value);
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, value);
    }

    public void setLong(String fieldName, long value) {
        set(fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }

    public void setObject(String fieldName, DynamicRealmObject value) {
        set(fieldName, value);
    }

    public void setNull(String fieldName) {
        set(fieldName, null);
    }

    void deleteRow() {
        store.delete(table, row);
    }

    @Override
    public boolean isManaged() {
        return true;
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
