// Stand-in for io.realm.RealmResults (Realm Java): live query results over the in-memory store. They are
// re-evaluated whenever the store changed; iteration runs over a snapshot. Listeners run on the registering
// thread's Looper after a commit that changed the results, with the index ranges that changed.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

public class RealmResults<E> extends java.util.AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Supplier<List<E>> source;
    private List<E> items;
    private long evaluated = -1;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private Runnable observer;
    private List<E> delivered;
    private List<List<Object>> deliveredSignatures;

    RealmResults(Realm realm, Class<E> clazz, Supplier<List<E>> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
    }

    private synchronized List<E> items() {
        long version = realm.store.version();
        if (items == null || version != evaluated) {
            evaluated = version;
            items = source.get();
        }
        return items;
    }

    @Override
    public E get(int location) {
        return items().get(location);
    }

    @Override
    public int size() {
        return items().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(items()).iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, clazz, this::items);
    }

    public E first() {
        List<E> list = items();
        if (list.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return list.get(0);
    }

    public E first(E defaultValue) {
        List<E> list = items();
        return list.isEmpty() ? defaultValue : list.get(0);
    }

    public E last() {
        List<E> list = items();
        if (list.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return list.get(list.size() - 1);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    /** A new sorted view; this one keeps its order. */
    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        for (String field : fieldNames) {
            RealmStore.checkPath(clazz, field);
        }
        return new RealmResults<>(realm, clazz, () -> {
            List<E> sorted = new ArrayList<>(items());
            sorted.sort(RealmQuery.comparator(fieldNames, sortOrders));
            return sorted;
        });
    }

    /** A Long for integer fields, a Double for floating ones. */
    public Number sum(String fieldName) {
        RealmStore.checkPath(clazz, fieldName);
        long whole = 0;
        double real = 0;
        boolean floating = false;
        for (E o : items()) {
            // Values that are not numbers, nulls included, are skipped, so a text field sums to 0;
            // Realm throws IllegalArgumentException for a non-numeric field.
            for (Object v : RealmStore.values(o, fieldName)) {
                if (v instanceof Double || v instanceof Float) {
                    floating = true;
                    real += ((Number) v).doubleValue();
                } else if (v instanceof Number) {
                    whole += ((Number) v).longValue();
                }
            }
        }
        return floating ? (Number) (real + whole) : (Number) whole;
    }

    public boolean deleteAllFromRealm() {
        List<E> list = new ArrayList<>(items());
        for (E o : list) {
            ((RealmObject) o).deleteFromRealm();
        }
        return !list.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        addChangeListener((results, changeSet) -> listener.onChange(results));
    }

    public synchronized void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (observer == null) {
            delivered = new ArrayList<>(items());
            deliveredSignatures = signatures(delivered);
            observer = realm.store.observe(this::check);
        }
        // A null listener is accepted here and fails only when called; Realm throws
        // IllegalArgumentException for null and IllegalStateException on a thread without a
        // Looper.
        listeners.add(listener);
    }

    public synchronized void removeAllChangeListeners() {
        listeners.clear();
        if (observer != null) {
            realm.store.unobserve(observer);
            observer = null;
        }
    }

    private static List<List<Object>> signatures(List<?> list) {
        List<List<Object>> result = new ArrayList<>();
        for (Object o : list) {
            result.add(o instanceof RealmObject ? RealmStore.signature(o) : Arrays.asList(o));
        }
        return result;
    }

    /** The first callback of findAllAsync's results. */
    void deliverLoaded() {
        List<OrderedRealmCollectionChangeListener<RealmResults<E>>> targets;
        synchronized (this) {
            delivered = new ArrayList<>(items());
            deliveredSignatures = signatures(delivered);
            targets = new ArrayList<>(listeners);
        }
        OrderedCollectionChangeSet empty = new ChangeSet(new int[0], new int[0], new int[0]);
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : targets) {
            listener.onChange(this, empty);
        }
    }

    /** Compares the results with what listeners saw last; reports deletions (old indices), insertions and changes (new indices). */
    private void check() {
        List<OrderedRealmCollectionChangeListener<RealmResults<E>>> targets;
        ChangeSet changeSet;
        synchronized (this) {
            if (observer == null || listeners.isEmpty()) {
                return;
            }
            List<E> now = new ArrayList<>(items());
            List<List<Object>> nowSignatures = signatures(now);
            IdentityHashMap<Object, Integer> oldIndex = new IdentityHashMap<>();
            for (int i = 0; i < delivered.size(); i++) {
                oldIndex.put(delivered.get(i), i);
            }
            IdentityHashMap<Object, Boolean> kept = new IdentityHashMap<>();
            List<Integer> insertions = new ArrayList<>();
            List<Integer> changes = new ArrayList<>();
            int lastOld = -1;
            for (int i = 0; i < now.size(); i++) {
                Integer old = oldIndex.get(now.get(i));
                if (old == null || old < lastOld) {
                    insertions.add(i);
                    continue;
                }
                lastOld = old;
                kept.put(now.get(i), true);
                if (!Objects.equals(deliveredSignatures.get(old), nowSignatures.get(i))) {
                    changes.add(i);
                }
            }
            List<Integer> deletions = new ArrayList<>();
            for (int i = 0; i < delivered.size(); i++) {
                if (!kept.containsKey(delivered.get(i))) {
                    deletions.add(i);
                }
            }
            if (deletions.isEmpty() && insertions.isEmpty() && changes.isEmpty()) {
                return;
            }
            delivered = now;
            deliveredSignatures = nowSignatures;
            changeSet = new ChangeSet(toArray(deletions), toArray(insertions), toArray(changes));
            targets = new ArrayList<>(listeners);
        }
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : targets) {
            listener.onChange(this, changeSet);
        }
    }

    private static int[] toArray(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }
}
