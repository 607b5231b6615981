// Stand-in for Realm Java's io.realm.RealmQuery over the in-memory store of this folder: the filters
// add up (AND) on the query itself, as in Realm; a field name may follow links ("tracks.id"), where a
// list matches when any of its elements does.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final InMemoryStore store;
    private final InMemoryStore.Table table;
    private final boolean dynamic;
    private final List<Predicate<Object>> filters = new ArrayList<>();
    private final List<String> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();

    RealmQuery(InMemoryStore store, InMemoryStore.Table table, boolean dynamic) {
        this.store = store;
        this.table = table;
        this.dynamic = dynamic;
    }

    private RealmQuery<E> filter(String fieldName, Predicate<Object> valueTest) {
        // Only the first segment of a dotted path is checked here, unlike Realm, which also throws
        // IllegalArgumentException for a missing field further along the link path.
        if (table != null && !table.fields.containsKey(fieldName.split("\\.")[0])) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + table.name + "'.");
        }
        filters.add(row -> {
            for (Object v : values(row, fieldName)) {
                if (valueTest.test(v)) {
                    return true;
                }
            }
            return false;
        });
        return this;
    }

    private static List<Object> values(Object row, String path) {
        List<Object> current = Collections.singletonList(row);
        for (String part : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                Object v = o == null ? null : InMemoryStore.get(o, part);
                if (v instanceof RealmList) {
                    next.addAll(((RealmList<?>) v).items);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    private RealmQuery<E> equal(String fieldName, Object value) {
        return filter(fieldName, v -> InMemoryStore.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        // Negating the whole "any element equals" test makes a path through a list match only when
        // no element equals the value, unlike Realm, where such a condition matches when any
        // element differs.
        filters.add(equalTo(fieldName, value).removeLast().negate());
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        filters.add(equalTo(fieldName, value).removeLast().negate());
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        filters.add(equalTo(fieldName, value).removeLast().negate());
        return this;
    }

    private Predicate<Object> removeLast() {
        return filters.remove(filters.size() - 1);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return inValues(fieldName, values);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return inValues(fieldName, values);
    }

    private RealmQuery<E> inValues(String fieldName, Object[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        List<Object> list = Arrays.asList(values);
        return filter(fieldName, v -> list.stream().anyMatch(x -> InMemoryStore.same(v, x)));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return filter(fieldName, v -> v instanceof String && value != null && ((String) v).contains(value));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return filter(fieldName, v -> v instanceof String && value != null && ((String) v).startsWith(value));
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return filter(fieldName, v -> v != null && InMemoryStore.compare(v, value) > 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return filter(fieldName, v -> v != null && InMemoryStore.compare(v, value) < 0);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return filter(fieldName, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        filters.add(isNull(fieldName).removeLast().negate());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sortFields.add(fieldName);
        sortOrders.add(sortOrder);
        return this;
    }

    private List<Object> rows() {
        List<Object> rows = new ArrayList<>();
        if (table == null) {
            return rows;
        }
        for (Object row : table.rows) {
            boolean match = true;
            for (Predicate<Object> f : filters) {
                match &= f.test(row);
            }
            if (match) {
                rows.add(row);
            }
        }
        if (!sortFields.isEmpty()) {
            rows.sort(comparator(sortFields, sortOrders));
        }
        return rows;
    }

    static Comparator<Object> comparator(List<String> fields, List<Sort> orders) {
        return (a, b) -> {
            for (int i = 0; i < fields.size(); i++) {
                int c = InMemoryStore.compare(values(a, fields.get(i)).get(0), values(b, fields.get(i)).get(0));
                if (c != 0) {
                    return orders.get(i) == Sort.ASCENDING ? c : -c;
                }
            }
            return 0;
        };
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, table, dynamic, rows());
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return rows().size();
    }

    /**
     * Here max does no field-name or type check of its own and casts the largest value to Number,
     * unlike Realm, which throws IllegalArgumentException for an unknown or non-numeric field.
     */
    public Number max(String fieldName) {
        Object best = null;
        for (Object row : rows()) {
            Object v = InMemoryStore.get(row, fieldName);
            if (v != null && (best == null || InMemoryStore.compare(v, best) > 0)) {
                best = v;
            }
        }
        return (Number) best;
    }
}
