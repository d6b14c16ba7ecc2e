// Stand-in for io.realm.RealmList (Realm Java): a list field of a model. Once its owner is managed,
// adding an unmanaged object stores (upserts) it and keeps the managed instance.
package io.realm;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmList<E> extends java.util.AbstractList<E> {
    /** Copy-on-write: other threads read (copy, iterate) a managed list while a transaction changes it. */
    final List<E> items = new CopyOnWriteArrayList<>();
    Realm realm;
    RealmObject owner;
    Class<E> elementClass;

    public RealmList() {
    }

    public boolean isManaged() {
        return owner != null;
    }

    @SuppressWarnings("unchecked")
    private E manage(E element) {
        if (owner != null && element instanceof RealmObject) {
            return (E) owner.store.upsert(realm, (RealmObject) element, new IdentityHashMap<>());
        }
        return element;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** Reads the copy-on-write list itself, as another thread may add to it meanwhile. */
    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, manage(element));
    }

    @Override
    public void add(int index, E element) {
        items.add(index, manage(element));
        modCount++;
    }

    @Override
    public E remove(int index) {
        modCount++;
        return items.remove(index);
    }

    public E first() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return items.get(0);
    }

    /** A query over this list's elements, in list order. */
    public RealmQuery<E> where() {
        if (owner == null) {
            throw new IllegalStateException("This method is only available in managed mode.");
        }
        return new RealmQuery<>(realm, elementClass, () -> new ArrayList<>(items));
    }

    /** Deletes every element from the store, which also takes it out of every other list and result. */
    public boolean deleteAllFromRealm() {
        if (owner == null) {
            throw new IllegalStateException("This method is only available in managed mode.");
        }
        boolean any = !items.isEmpty();
        for (E element : new ArrayList<>(items)) {
            if (element instanceof RealmObject) {
                ((RealmObject) element).deleteFromRealm();
            }
        }
        items.clear();
        modCount++;
        return any;
    }
}
