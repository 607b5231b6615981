// Stand-in for Realm Java's io.realm.RealmList. Unmanaged it is a plain list; a list of a stored
// object stores (or, by primary key, updates) the unmanaged objects added to it, as Realm does.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {
    final List<Object> items = new ArrayList<>();
    transient InMemoryStore store;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        if (objects == null) {
            throw new IllegalArgumentException("The objects argument cannot be null");
        }
        items.addAll(Arrays.asList(objects));
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int location) {
        return (E) items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public E set(int location, E object) {
        return (E) items.set(location, stored(object));
    }

    @Override
    public void add(int location, E object) {
        items.add(location, stored(object));
        modCount++;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E remove(int location) {
        check();
        modCount++;
        return (E) items.remove(location);
    }

    public void move(int oldPos, int newPos) {
        check();
        items.add(newPos, items.remove(oldPos));
        modCount++;
    }

    private Object stored(E object) {
        if (object == null && store != null) {
            throw new IllegalArgumentException("RealmList does not accept null values.");
        }
        check();
        return store != null ? store.copyForList(object) : object;
    }

    private void check() {
        if (store != null) {
            store.checkInTransaction();
        }
    }
}
