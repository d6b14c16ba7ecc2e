// Stand-in for io.realm.RealmQuery (Realm Java): predicates over the in-memory store. Conditions are ANDed;
// or() splits the current group into alternatives (AND binds tighter; an or() with nothing after it is
// refused, as Realm does), beginGroup()/endGroup() nest, and a
// dotted field path ("messages.externalID", "room.id") matches when any linked object matches.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Supplier<List<E>> source;
    private final Deque<Group> groups = new ArrayDeque<>();
    private String[] sortFields;
    private Sort[] sortOrders;

    RealmQuery(Realm realm, Class<E> clazz, Supplier<List<E>> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        groups.push(new Group());
    }

    /** Alternatives (OR) of condition lists (AND). */
    private static final class Group implements Predicate<Object> {
        final List<List<Predicate<Object>>> branches = new ArrayList<>();

        Group() {
            branches.add(new ArrayList<>());
        }

        Group frozen() {
            Group copy = new Group();
            copy.branches.clear();
            for (List<Predicate<Object>> branch : branches) {
                copy.branches.add(new ArrayList<>(branch));
            }
            return copy;
        }

        @Override
        public boolean test(Object o) {
            boolean any = false;
            for (List<Predicate<Object>> branch : branches) {
                if (branch.isEmpty()) {
                    continue;
                }
                any = true;
                if (branch.stream().allMatch(p -> p.test(o))) {
                    return true;
                }
            }
            return !any;
        }
    }

    private RealmQuery<E> add(String field, Predicate<Object> valueTest) {
        RealmStore.checkPath(clazz, field);
        List<List<Predicate<Object>>> branches = groups.peek().branches;
        branches.get(branches.size() - 1).add(o -> RealmStore.values(o, field).stream().anyMatch(valueTest));
        return this;
    }

    private RealmQuery<E> eq(String field, Object value) {
        return add(field, v -> RealmStore.same(v, value));
    }

    private RealmQuery<E> ne(String field, Object value) {
        return add(field, v -> !RealmStore.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return eq(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return eq(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Short value) {
        return eq(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return eq(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return eq(fieldName, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return ne(fieldName, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return ne(fieldName, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return ne(fieldName, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Date value) {
        return ne(fieldName, value);
    }

    private RealmQuery<E> anyOf(String fieldName, Object[] values) {
        List<Object> list = Arrays.asList(values);
        return add(fieldName, v -> list.stream().anyMatch(x -> RealmStore.same(v, x)));
    }

    /** An empty array matches nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        return anyOf(fieldName, values);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return anyOf(fieldName, values);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return anyOf(fieldName, values);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, v -> v != null);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return add(fieldName, v -> v != null && RealmStore.compare(v, value) > 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return add(fieldName, v -> v != null && RealmStore.compare(v, value) <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, v -> v != null && RealmStore.compare(v, value) <= 0);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("endGroup() without a matching beginGroup().");
        }
        Group group = groups.pop();
        List<List<Predicate<Object>>> branches = groups.peek().branches;
        branches.get(branches.size() - 1).add(group);
        return this;
    }

    public RealmQuery<E> or() {
        // An or() with nothing before it, at the start or right after beginGroup(), leaves an
        // empty first branch that test() skips, so it is accepted; Realm rejects it as a missing
        // left-hand side.
        groups.peek().branches.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        RealmStore.checkPath(clazz, fieldName);
        sortFields = new String[]{fieldName};
        sortOrders = new Sort[]{sortOrder};
        return this;
    }

    static <T> Comparator<T> comparator(String[] fields, Sort[] orders) {
        Comparator<T> comparator = (a, b) -> 0;
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            Comparator<T> one = (a, b) -> RealmStore.compare(first(a, field), first(b, field));
            comparator = comparator.thenComparing(orders[i] == Sort.DESCENDING ? one.reversed() : one);
        }
        return comparator;
    }

    private static Object first(Object o, String field) {
        List<Object> values = RealmStore.values(o, field);
        return values.isEmpty() ? null : values.get(0);
    }

    private Supplier<List<E>> evaluation() {
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing endGroup().");
        }
        List<List<Predicate<Object>>> branches = groups.peek().branches;
        if (branches.size() > 1 && branches.get(branches.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing right-hand side of OR.");
        }
        Group condition = groups.peek().frozen();
        String[] fields = sortFields;
        Sort[] orders = sortOrders;
        return () -> {
            List<E> result = new ArrayList<>();
            for (E o : source.get()) {
                if (!(o instanceof RealmObject && ((RealmObject) o).deleted) && condition.test(o)) {
                    result.add(o);
                }
            }
            if (fields != null) {
                result.sort(comparator(fields, orders));
            }
            return result;
        };
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, evaluation());
    }

    /** Results whose listeners get one first callback, posted to this thread's Looper, once loaded. */
    public RealmResults<E> findAllAsync() {
        // The results are evaluated at once, so size() and get() see data before the posted
        // callback; Realm's async results stay empty, with isLoaded() false, until loaded.
        RealmResults<E> results = findAll();
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Async queries need a thread with a Looper.");
        }
        new Handler(looper).post(results::deliverLoaded);
        return results;
    }

    public E findFirst() {
        List<E> result = evaluation().get();
        return result.isEmpty() ? null : result.get(0);
    }

    /** Loaded at once: null when nothing matches. */
    public E findFirstAsync() {
        // Realm instead returns a not-yet-loaded placeholder object that is never null.
        return findFirst();
    }
}
