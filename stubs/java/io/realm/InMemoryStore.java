// Not a Realm class: the in-memory object store behind this folder's stand-in for Realm Java (whose
// native library is Android-only). One store per configured file; a table per model class holds the
// stored (managed) objects themselves. Writes take a lock and are rolled back when a transaction is
// cancelled.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

final class InMemoryStore {
    private static final Map<String, InMemoryStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new HashMap<>();

    final String path;
    long version;
    int openCount;
    final Map<String, Table> tables = new LinkedHashMap<>();
    final ReentrantLock writeLock = new ReentrantLock();
    private String modelPackage;
    private Map<Table, List<Object>> rowsBefore;
    private Map<Object, Object[]> valuesBefore;

    private InMemoryStore(String path, long version) {
        this.path = path;
        this.version = version;
    }

    static synchronized InMemoryStore find(RealmConfiguration config) {
        return STORES.get(config.getPath());
    }

    static synchronized InMemoryStore open(RealmConfiguration config) {
        InMemoryStore store = STORES.get(config.getPath());
        if (store == null) {
            store = new InMemoryStore(config.getPath(), config.getSchemaVersion());
            STORES.put(config.getPath(), store);
        }
        store.openCount++;
        return store;
    }

    static synchronized boolean delete(RealmConfiguration config) {
        InMemoryStore store = STORES.get(config.getPath());
        if (store != null && store.openCount > 0) {
            throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. Remember to close() all the instances of the Realm before deleting its file: " + config.getPath());
        }
        return STORES.remove(config.getPath()) != null;
    }

    synchronized void close() {
        openCount--;
    }

    static final class Table {
        final String name;
        Class<?> type;
        final LinkedHashMap<String, Class<?>> fields = new LinkedHashMap<>();
        final Map<String, String> links = new HashMap<>();
        String primaryKey;
        List<Object> rows = new ArrayList<>();

        Table(String name) {
            this.name = name;
        }
    }

    // ---- transactions

    void begin() {
        writeLock.lock();
        rowsBefore = new HashMap<>();
        valuesBefore = new IdentityHashMap<>();
        for (Table t : tables.values()) {
            rowsBefore.put(t, new ArrayList<>(t.rows));
            for (Object row : t.rows) {
                valuesBefore.put(row, capture(row));
            }
        }
    }

    void commit() {
        rowsBefore = null;
        valuesBefore = null;
        writeLock.unlock();
    }

    void cancel() {
        for (Table t : tables.values()) {
            for (Object row : t.rows) {
                if (!valuesBefore.containsKey(row)) {
                    ((RealmObject) row).realm$deleted = true;
                }
            }
            List<Object> before = rowsBefore.get(t);
            t.rows = before != null ? before : new ArrayList<>();
        }
        for (Map.Entry<Object, Object[]> e : valuesBefore.entrySet()) {
            restore(e.getKey(), e.getValue());
        }
        commit();
    }

    boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    private Object[] capture(Object row) {
        List<Object> state = new ArrayList<>();
        RealmObject ro = (RealmObject) row;
        state.add(ro.realm$deleted);
        state.add(ro.realm$extra == null ? null : new HashMap<>(ro.realm$extra));
        for (Field f : fields(row.getClass()).values()) {
            state.add(read(f, row));
        }
        for (Object v : new ArrayList<>(state)) {
            if (v instanceof RealmList) {
                state.add(v);
                state.add(new ArrayList<>(((RealmList<?>) v).items));
            }
        }
        return state.toArray();
    }

    @SuppressWarnings("unchecked")
    private void restore(Object row, Object[] state) {
        RealmObject ro = (RealmObject) row;
        ro.realm$deleted = (Boolean) state[0];
        ro.realm$extra = (Map<String, Object>) state[1];
        int i = 2;
        for (Field f : fields(row.getClass()).values()) {
            write(f, row, state[i++]);
        }
        for (; i + 1 < state.length; i += 2) {
            if (state[i] instanceof RealmList) {
                RealmList<Object> list = (RealmList<Object>) state[i];
                list.items.clear();
                list.items.addAll((List<Object>) state[i + 1]);
            }
        }
    }

    void checkInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- tables

    Table table(String name) {
        Table t = tables.get(name);
        if (t == null && modelPackage != null) {
            try {
                Class<?> c = Class.forName(modelPackage + "." + name);
                if (RealmObject.class.isAssignableFrom(c)) {
                    return typedTable(c);
                }
            } catch (ClassNotFoundException ignored) {
            }
        }
        return t;
    }

    Table createTable(String name) {
        if (table(name) != null) {
            throw new IllegalArgumentException("Class already exists: " + name);
        }
        Table t = new Table(name);
        tables.put(name, t);
        return t;
    }

    Table typedTable(Class<?> c) {
        String name = c.getSimpleName();
        Table t = tables.get(name);
        if (t == null) {
            t = new Table(name);
            tables.put(name, t);
        }
        if (t.type == null) {
            if (modelPackage == null && c.getPackage() != null) {
                modelPackage = c.getPackage().getName();
            }
            boolean fresh = t.fields.isEmpty();
            t.type = c;
            for (Field f : fields(c).values()) {
                if (fresh) {
                    t.fields.put(f.getName(), f.getType());
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        t.primaryKey = f.getName();
                    }
                }
                if (RealmObject.class.isAssignableFrom(f.getType())) {
                    t.links.put(f.getName(), f.getType().getSimpleName());
                } else if (RealmList.class.isAssignableFrom(f.getType())) {
                    t.links.put(f.getName(), elementType(f).getSimpleName());
                }
            }
        }
        return t;
    }

    // ---- objects

    <E> RealmList<E> newList() {
        RealmList<E> list = new RealmList<>();
        list.store = this;
        return list;
    }

    private void attach(Object o) {
        RealmObject ro = (RealmObject) o;
        ro.realm$store = this;
        ro.realm$deleted = false;
    }

    Object create(Class<?> c, Object key, boolean withKey) {
        checkInTransaction();
        Table t = typedTable(c);
        if (t.primaryKey != null && !withKey) {
            throw new RealmException("'" + c.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        if (t.primaryKey == null && withKey) {
            throw new RealmException("'" + c.getSimpleName() + "' has no primary key defined.");
        }
        if (withKey && findByKey(t, key) != null) {
            throw new RealmException("Primary key value already exists: " + key + " .");
        }
        Object o = newInstance(c);
        if (withKey) {
            set(o, t.primaryKey, key);
        }
        attach(o);
        t.rows.add(o);
        manage(o, true, new IdentityHashMap<>());
        return o;
    }

    /** Copies an unmanaged object graph in (update: rows with the same primary key are overwritten). */
    Object copyIn(Object obj, boolean update, Map<Object, Object> done) {
        if (obj == null) {
            return null;
        }
        RealmObject ro = (RealmObject) obj;
        if (ro.realm$store == this && !ro.realm$deleted) {
            if (!done.containsKey(obj)) {
                done.put(obj, obj);
                manage(obj, update, done);
            }
            return obj;
        }
        Object hit = done.get(obj);
        if (hit != null) {
            return hit;
        }
        Table t = typedTable(obj.getClass());
        Object target = null;
        if (t.primaryKey != null) {
            target = findByKey(t, get(obj, t.primaryKey));
            if (target != null && !update) {
                throw new RealmException("Primary key value already exists: " + get(obj, t.primaryKey) + " .");
            }
        }
        if (target == null) {
            target = newInstance(obj.getClass());
            attach(target);
            t.rows.add(target);
        }
        done.put(obj, target);
        for (Field f : fields(obj.getClass()).values()) {
            Object v = read(f, obj);
            if (v instanceof RealmObject) {
                v = copyIn(v, update, done);
            } else if (RealmList.class.isAssignableFrom(f.getType())) {
                RealmList<Object> list = newList();
                if (v != null) {
                    for (Object e : ((RealmList<?>) v).items) {
                        list.items.add(e instanceof RealmObject ? copyIn(e, update, done) : e);
                    }
                }
                v = list;
            }
            write(f, target, v);
        }
        return target;
    }

    /** Makes the links and lists of a managed object point at managed objects. */
    private void manage(Object obj, boolean update, Map<Object, Object> done) {
        for (Field f : fields(obj.getClass()).values()) {
            Object v = read(f, obj);
            if (v instanceof RealmObject && ((RealmObject) v).realm$store != this) {
                write(f, obj, copyIn(v, update, done));
            } else if (RealmList.class.isAssignableFrom(f.getType())) {
                RealmList<Object> list = (RealmList<Object>) v;
                if (list == null || list.store != this) {
                    RealmList<Object> managed = newList();
                    if (list != null) {
                        managed.items.addAll(list.items);
                    }
                    write(f, obj, list = managed);
                }
                for (int i = 0; i < list.items.size(); i++) {
                    Object e = list.items.get(i);
                    if (e instanceof RealmObject && ((RealmObject) e).realm$store != this) {
                        list.items.set(i, copyIn(e, update, done));
                    }
                }
            }
        }
    }

    /** An element added to a managed list is stored (updated by primary key when it has one). */
    Object copyForList(Object e) {
        if (!(e instanceof RealmObject) || ((RealmObject) e).realm$store == this) {
            return e;
        }
        checkInTransaction();
        return copyIn(e, typedTable(e.getClass()).primaryKey != null, new IdentityHashMap<>());
    }

    /** Unmanaged deep copy of a managed object graph. */
    Object copyOut(Object obj, Map<Object, Object> done) {
        if (obj == null) {
            return null;
        }
        RealmObject ro = (RealmObject) obj;
        if ((ro.realm$store != null && ro.realm$store != this) || ro.realm$deleted) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        Object hit = done.get(obj);
        if (hit != null) {
            return hit;
        }
        Object copy = newInstance(obj.getClass());
        done.put(obj, copy);
        for (Field f : fields(obj.getClass()).values()) {
            Object v = read(f, obj);
            if (v instanceof RealmObject) {
                v = copyOut(v, done);
            } else if (RealmList.class.isAssignableFrom(f.getType())) {
                RealmList<Object> list = new RealmList<>();
                if (v != null) {
                    for (Object e : ((RealmList<?>) v).items) {
                        list.items.add(e instanceof RealmObject ? copyOut(e, done) : e);
                    }
                }
                v = list;
            }
            write(f, copy, v);
        }
        return copy;
    }

    Object findByKey(Table t, Object key) {
        for (Object row : t.rows) {
            if (same(get(row, t.primaryKey), key)) {
                return row;
            }
        }
        return null;
    }

    void delete(Table t, Object row) {
        checkInTransaction();
        removeSame(t.rows, row);
        ((RealmObject) row).realm$deleted = true;
        for (Table other : tables.values()) {
            for (Object r : other.rows) {
                for (String f : other.links.keySet()) {
                    Object v = get(r, f);
                    if (v == row) {
                        set(r, f, null);
                    } else if (v instanceof RealmList) {
                        while (removeSame(((RealmList<?>) v).items, row)) {
                            // every link to the deleted row goes
                        }
                    }
                }
            }
        }
    }

    static boolean removeSame(List<?> list, Object o) {
        for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
            if (it.next() == o) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    // ---- fields (reflection over the model classes; maps for DynamicRealm rows)

    static synchronized Map<String, Field> fields(Class<?> c) {
        Map<String, Field> map = FIELDS.get(c);
        if (map == null) {
            map = new LinkedHashMap<>();
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                chain.add(0, k);
            }
            for (Class<?> k : chain) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Fields of other types are silently left out here, and an @Ignore mark is not
                    // looked at; Realm's annotation processor stops the build on an unsupported
                    // field type and skips only static, transient and @Ignore fields.
                    if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && persistable(f.getType())) {
                        f.setAccessible(true);
                        map.put(f.getName(), f);
                    }
                }
            }
            FIELDS.put(c, map);
        }
        return map;
    }

    private static boolean persistable(Class<?> t) {
        return t.isPrimitive() || t == String.class || t == Date.class || t == byte[].class || t == Boolean.class
                || Number.class.isAssignableFrom(t) || RealmObject.class.isAssignableFrom(t) || RealmList.class.isAssignableFrom(t);
    }

    static Class<?> elementType(Field f) {
        if (f.getGenericType() instanceof ParameterizedType) {
            Object arg = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return Object.class;
    }

    static Object newInstance(Class<?> c) {
        try {
            java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create an instance of " + c.getName(), e);
        }
    }

    static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new RealmException(e.getMessage(), e);
        }
    }

    static void write(Field f, Object o, Object v) {
        try {
            f.set(o, coerce(v, f.getType()));
        } catch (IllegalAccessException e) {
            throw new RealmException(e.getMessage(), e);
        }
    }

    static boolean has(Object row, String name) {
        RealmObject ro = (RealmObject) row;
        return fields(row.getClass()).containsKey(name) || (ro.realm$extra != null && ro.realm$extra.containsKey(name));
    }

    static Object get(Object row, String name) {
        Field f = fields(row.getClass()).get(name);
        if (f != null) {
            return read(f, row);
        }
        RealmObject ro = (RealmObject) row;
        if (ro.realm$extra != null && ro.realm$extra.containsKey(name)) {
            return ro.realm$extra.get(name);
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in '" + row.getClass().getSimpleName() + "'.");
    }

    static void set(Object row, String name, Object value) {
        Field f = fields(row.getClass()).get(name);
        if (f != null) {
            write(f, row, value);
            return;
        }
        RealmObject ro = (RealmObject) row;
        if (ro.realm$extra == null) {
            ro.realm$extra = new HashMap<>();
        }
        ro.realm$extra.put(name, value);
    }

    static Object coerce(Object v, Class<?> t) {
        if (v == null) {
            return t.isPrimitive() ? defaultValue(t) : null;
        }
        if (v instanceof Number && !t.isInstance(v)) {
            Number n = (Number) v;
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == short.class || t == Short.class) return n.shortValue();
            if (t == byte.class || t == Byte.class) return n.byteValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
        }
        return v;
    }

    static Object defaultValue(Class<?> t) {
        if (t == boolean.class || t == Boolean.class) return false;
        if (t == char.class) return '\0';
        if (t.isPrimitive() || Number.class.isAssignableFrom(t)) return coerce(0, t);
        return null;
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
