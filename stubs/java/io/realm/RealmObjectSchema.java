// Stand-in for Realm Java's io.realm.RealmObjectSchema: one class of a store of the in-memory
// stand-in, whose fields, primary key and rows a migration changes.
package io.realm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RealmObjectSchema {
    private final InMemoryStore store;
    private final InMemoryStore.Table table;

    RealmObjectSchema(InMemoryStore store, InMemoryStore.Table table) {
        this.store = store;
        this.table = table;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public String getClassName() {
        return table.name;
    }

    public boolean hasField(String fieldName) {
        return table.fields.containsKey(fieldName);
    }

    public boolean hasPrimaryKey() {
        return table.primaryKey != null;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        boolean required = Arrays.asList(attributes).contains(FieldAttribute.REQUIRED);
        addColumn(fieldName, fieldType, required && fieldType == String.class ? "" : InMemoryStore.defaultValue(fieldType));
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) {
            addPrimaryKey(fieldName);
        }
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        addColumn(fieldName, RealmList.class, null);
        table.links.put(fieldName, objectSchema.getClassName());
        return this;
    }

    private void addColumn(String fieldName, Class<?> type, Object defaultValue) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Field name can not be null or empty");
        }
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + fieldName);
        }
        table.fields.put(fieldName, type);
        for (Object row : table.rows) {
            if (!InMemoryStore.has(row, fieldName)) {
                InMemoryStore.set(row, fieldName, type == RealmList.class ? store.newList() : defaultValue);
            }
        }
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (!hasField(fieldName)) {
            throw new IllegalStateException(fieldName + " does not exist.");
        }
        table.fields.remove(fieldName);
        table.links.remove(fieldName);
        if (fieldName.equals(table.primaryKey)) {
            table.primaryKey = null;
        }
        for (Object row : table.rows) {
            if (((RealmObject) row).realm$extra != null) {
                ((RealmObject) row).realm$extra.remove(fieldName);
            }
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        if (!hasField(fieldName)) {
            throw new IllegalArgumentException("Field name '" + fieldName + "' does not exist on schema for '" + table.name + "'.");
        }
        if (table.primaryKey != null) {
            throw new IllegalStateException("A primary key is already defined");
        }
        Set<Object> seen = new HashSet<>();
        for (Object row : table.rows) {
            Object v = InMemoryStore.get(row, fieldName);
            if (!seen.add(v instanceof Number ? ((Number) v).doubleValue() : v)) {
                throw new IllegalArgumentException("Field \"" + fieldName + "\" cannot be made a primary key: it has duplicate values (" + v + ").");
            }
        }
        table.primaryKey = fieldName;
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        if (function != null) {
            for (Object row : new java.util.ArrayList<>(table.rows)) {
                function.apply(new DynamicRealmObject(store, table, row));
            }
        }
        return this;
    }
}
