// Stand-in for Realm Java's native storage engine (io.realm): an in-memory store, one per realm file path.
// Objects are kept as canonical Java instances per model class, keyed by their @PrimaryKey; fields are read
// and written by reflection. Not part of Realm's public API.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps every model object for one path in memory, one table per model class. Each table is keyed
 * by the object's primary key, with integer keys widened to long, or by a fresh token when the
 * class has none, and fields are read and written by reflection. A write transaction holds a
 * reentrant lock. The outermost begin snapshots every table and every object's field values, so
 * cancel can restore them and mark rows added since as deleted. The outermost commit drops that
 * snapshot, bumps the version and runs each registered observer, which posts its check to the
 * Looper of the thread that registered it.
 */
final class RealmStore {
    /**
     * Stores stay in this static map for the life of the process and are never removed, so data
     * under a path outlives closing every Realm but not a restart; Realm instead keeps the data in
     * its file on disk.
     */
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, ModelInfo> INFOS = new HashMap<>();

    static synchronized RealmStore forPath(String path) {
        RealmStore store = STORES.get(path);
        if (store == null) {
            store = new RealmStore();
            STORES.put(path, store);
        }
        return store;
    }

    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private final List<Runnable> observers = new CopyOnWriteArrayList<>();
    private volatile long version;
    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> undoTables;
    private Map<RealmObject, Object[]> undoValues;

    long version() {
        return version;
    }

    // ---- schema -------------------------------------------------------------------------------

    static final class ModelInfo {
        final Class<?> type;
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        final List<Field> backlinks = new ArrayList<>();
        Field primaryKey;

        ModelInfo(Class<?> type) {
            this.type = type;
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(Ignore.class)
                            || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    byName.put(f.getName(), f);
                    if (f.isAnnotationPresent(LinkingObjects.class)) {
                        backlinks.add(f);
                        continue;
                    }
                    fields.add(f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        primaryKey = f;
                    }
                }
            }
        }

        Field field(String name) {
            Field f = byName.get(name);
            if (f == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + type.getSimpleName() + "'.");
            }
            return f;
        }
    }

    static synchronized ModelInfo info(Class<?> type) {
        ModelInfo info = INFOS.get(type);
        if (info == null) {
            info = new ModelInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    /** Element class of a RealmList/RealmResults field, or the field's own type. */
    static Class<?> targetClass(Field f) {
        if (Collection.class.isAssignableFrom(f.getType()) && f.getGenericType() instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
        }
        return f.getType();
    }

    /** Checks a field path such as "messages.externalID" against the model classes. */
    static void checkPath(Class<?> type, String path) {
        Class<?> current = type;
        for (String name : path.split("\\.", -1)) {
            current = targetClass(info(current).field(name));
        }
    }

    static Object get(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new RealmException(e.getMessage());
        }
    }

    static void set(Field f, Object obj, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new RealmException(e.getMessage());
        }
    }

    /** Values reached by a field path; a list along the way contributes each of its elements ("any"). */
    static List<Object> values(Object obj, String path) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o == null) {
                    continue;
                }
                Object v = get(info(o.getClass()).field(name), o);
                if (v instanceof Collection) {
                    next.addAll((Collection<?>) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    static Object key(Object pk) {
        if (pk instanceof Number && !(pk instanceof Double) && !(pk instanceof Float)) {
            return ((Number) pk).longValue();
        }
        return pk;
    }

    /** Numbers compare by value across Integer/Short/Long; dates, strings and booleans by their order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    // ---- reading ------------------------------------------------------------------------------

    private LinkedHashMap<Object, RealmObject> table(Class<?> type) {
        LinkedHashMap<Object, RealmObject> table = tables.get(type);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(type, table);
        }
        return table;
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> all(Class<E> type) {
        return new ArrayList<>((Collection<E>) table(type).values());
    }

    synchronized RealmObject find(Class<?> type, Object pk) {
        return table(type).get(key(pk));
    }

    /** Objects of sourceType whose field sourceField links to target. */
    synchronized <E> List<E> backlinks(Class<E> sourceType, String sourceField, RealmObject target) {
        Field f = info(sourceType).field(sourceField);
        List<E> result = new ArrayList<>();
        for (RealmObject o : table(sourceType).values()) {
            Object v = get(f, o);
            if (v == target || (v instanceof Collection && containsSame((Collection<?>) v, target))) {
                result.add(sourceType.cast(o));
            }
        }
        return result;
    }

    private static boolean containsSame(Collection<?> c, Object target) {
        for (Object o : c) {
            if (o == target) {
                return true;
            }
        }
        return false;
    }

    // ---- transactions -------------------------------------------------------------------------

    void begin() {
        writeLock.lock();
        // A nested begin on the thread that already holds the lock just adds one more hold and
        // keeps the first snapshot, so only the outermost commit or cancel ends the transaction;
        // Realm instead throws IllegalStateException on a nested beginTransaction.
        if (writeLock.getHoldCount() > 1) {
            return;
        }
        synchronized (this) {
            undoTables = new HashMap<>();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> e : tables.entrySet()) {
                undoTables.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
            }
            undoValues = new IdentityHashMap<>();
            for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                for (RealmObject o : table.values()) {
                    undoValues.put(o, snapshot(o));
                }
            }
        }
    }

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkInTransaction() {
        if (!inTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    void commit() {
        checkInTransaction();
        boolean outer = writeLock.getHoldCount() == 1;
        if (outer) {
            synchronized (this) {
                undoTables = null;
                undoValues = null;
                version++;
            }
        }
        writeLock.unlock();
        if (outer) {
            for (Runnable observer : observers) {
                observer.run();
            }
        }
    }

    void cancel() {
        checkInTransaction();
        if (writeLock.getHoldCount() == 1) {
            synchronized (this) {
                for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                    for (RealmObject o : table.values()) {
                        // Objects missing from the snapshot were attached during this transaction,
                        // so they are flagged deleted before the tables are swapped back, and
                        // later use of them sees a removed row.
                        if (!undoValues.containsKey(o)) {
                            o.deleted = true;
                        }
                    }
                }
                tables.clear();
                tables.putAll(undoTables);
                for (Map.Entry<RealmObject, Object[]> e : undoValues.entrySet()) {
                    RealmObject o = e.getKey();
                    List<Field> fields = info(o.getClass()).fields;
                    for (int i = 0; i < fields.size(); i++) {
                        Object v = e.getValue()[i];
                        if (get(fields.get(i), o) instanceof RealmList) {
                            RealmList<?> list = (RealmList<?>) get(fields.get(i), o);
                            list.items.clear();
                            list.items.addAll((List) v);
                        } else {
                            set(fields.get(i), o, v instanceof Date ? new Date(((Date) v).getTime()) : v);
                        }
                    }
                    o.deleted = false;
                }
                undoTables = null;
                undoValues = null;
            }
        }
        writeLock.unlock();
    }

    private static Object[] snapshot(RealmObject o) {
        List<Field> fields = info(o.getClass()).fields;
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object v = get(fields.get(i), o);
            if (v instanceof RealmList) {
                v = new ArrayList<>(((RealmList<?>) v).items);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            values[i] = v;
        }
        return values;
    }

    /** What a listener compares between commits: the field values, with lists and dates by content. */
    static List<Object> signature(Object o) {
        List<Object> sig = new ArrayList<>();
        for (Field f : info(o.getClass()).fields) {
            Object v = get(f, o);
            if (v instanceof Collection) {
                v = new ArrayList<>((Collection<?>) v);
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            } else if (v instanceof byte[]) {
                v = ByteBuffer.wrap(((byte[]) v).clone());
            }
            sig.add(v);
        }
        return sig;
    }

    /** Runs check on the calling thread's Looper after every commit; returns the handle for removal. */
    Runnable observe(Runnable check) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Realm change listeners need a thread with a Looper.");
        }
        Handler handler = new Handler(looper);
        Runnable observer = () -> handler.post(check);
        observers.add(observer);
        return observer;
    }

    void unobserve(Runnable observer) {
        observers.remove(observer);
    }

    // ---- writing ------------------------------------------------------------------------------

    private RealmObject newInstance(Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return (RealmObject) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create " + type.getName() + ": " + e);
        }
    }

    /** Makes o the managed row for its key: its lists become managed and its backlinks live. */
    @SuppressWarnings("unchecked")
    private void attach(Realm realm, RealmObject o, Object key) {
        ModelInfo info = info(o.getClass());
        o.realm = realm;
        o.store = this;
        o.deleted = false;
        table(o.getClass()).put(key, o);
        version++;
        for (Field f : info.backlinks) {
            Class<?> source = targetClass(f);
            String sourceField = f.getAnnotation(LinkingObjects.class).value();
            set(f, o, backlinkResults(realm, source, sourceField, o));
        }
        for (Field f : info.fields) {
            if (RealmList.class.isAssignableFrom(f.getType())) {
                RealmList<?> old = (RealmList<?>) get(f, o);
                RealmList<Object> list = new RealmList<>();
                list.realm = realm;
                list.owner = o;
                list.elementClass = (Class<Object>) targetClass(f);
                set(f, o, list);
                if (old != null) {
                    for (Object v : old.items) {
                        list.items.add(v instanceof RealmObject ? upsert(realm, (RealmObject) v, new IdentityHashMap<>()) : v);
                    }
                }
            }
        }
    }

    private <E> RealmResults<E> backlinkResults(Realm realm, Class<E> source, String sourceField, RealmObject target) {
        return new RealmResults<>(realm, source, () -> backlinks(source, sourceField, target));
    }

    synchronized RealmObject createObject(Realm realm, Class<?> type, Object pk) {
        checkInTransaction();
        ModelInfo info = info(type);
        RealmObject o = newInstance(type);
        if (info.primaryKey != null) {
            Object key = key(pk);
            if (table(type).containsKey(key)) {
                throw new RealmException("Primary key value already exists: " + pk + " in " + type.getSimpleName());
            }
            set(info.primaryKey, o, coerce(info.primaryKey.getType(), pk));
            attach(realm, o, key);
        } else {
            attach(realm, o, new Object());
        }
        return o;
    }

    /** Copies the values of src into the managed row with the same key (made if absent). */
    synchronized RealmObject upsert(Realm realm, RealmObject src, Map<Object, RealmObject> done) {
        checkInTransaction();
        if (src.store == this && !src.deleted) {
            return src;
        }
        RealmObject hit = done.get(src);
        if (hit != null) {
            return hit;
        }
        ModelInfo info = info(src.getClass());
        Object key = info.primaryKey != null ? key(get(info.primaryKey, src)) : new Object();
        RealmObject target = table(src.getClass()).get(key);
        if (target == null) {
            target = newInstance(src.getClass());
            attach(realm, target, key);
        }
        done.put(src, target);
        for (Field f : info.fields) {
            Object v = get(f, src);
            if (v instanceof RealmList || v == null && RealmList.class.isAssignableFrom(f.getType())) {
                // a managed list is never null: an unset list on the copied object empties it
                RealmList<?> list = (RealmList<?>) get(f, target);
                List<Object> copy = new ArrayList<>();
                for (Object e : v == null ? Collections.emptyList() : ((RealmList<?>) v).items) {
                    copy.add(e instanceof RealmObject ? upsert(realm, (RealmObject) e, done) : e);
                }
                list.items.clear();
                list.items.addAll((List) copy);
            } else if (v instanceof RealmObject) {
                set(f, target, upsert(realm, (RealmObject) v, done));
            } else {
                set(f, target, copyValue(v));
            }
        }
        return target;
    }

    private static Object copyValue(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof byte[]) {
            return ((byte[]) v).clone();
        }
        return v;
    }

    synchronized void delete(RealmObject o) {
        checkInTransaction();
        if (o.store != this || o.deleted) {
            return;
        }
        ModelInfo info = info(o.getClass());
        table(o.getClass()).remove(info.primaryKey != null ? key(get(info.primaryKey, o)) : keyOf(o));
        o.deleted = true;
        version++;
        for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
            for (RealmObject other : table.values()) {
                for (Field f : info(other.getClass()).fields) {
                    Object v = get(f, other);
                    if (v == o) {
                        set(f, other, null);
                    } else if (v instanceof RealmList) {
                        ((RealmList<?>) v).items.removeIf(e -> e == o);
                    }
                }
            }
        }
    }

    private Object keyOf(RealmObject o) {
        for (Map.Entry<Object, RealmObject> e : table(o.getClass()).entrySet()) {
            if (e.getValue() == o) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Deep, detached copy: lists become new unmanaged lists, backlinks stay null. */
    @SuppressWarnings("unchecked")
    static <E> E detach(E obj, Map<Object, Object> done) {
        if (!(obj instanceof RealmObject)) {
            return obj;
        }
        Object hit = done.get(obj);
        if (hit != null) {
            return (E) hit;
        }
        RealmObject src = (RealmObject) obj;
        ModelInfo info = info(src.getClass());
        RealmObject copy;
        try {
            java.lang.reflect.Constructor<?> c = src.getClass().getDeclaredConstructor();
            c.setAccessible(true);
            copy = (RealmObject) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not copy " + src.getClass().getName() + ": " + e);
        }
        done.put(obj, copy);
        for (Field f : info.fields) {
            Object v = get(f, src);
            if (v instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : ((RealmList<?>) v).items) {
                    list.items.add(detach(e, done));
                }
                v = list;
            } else if (v instanceof RealmObject) {
                v = detach(v, done);
            } else {
                v = copyValue(v);
            }
            set(f, copy, v);
        }
        return (E) copy;
    }

    /** Upsert from JSON: only the keys present are written; a new row keeps the constructor defaults. */
    synchronized RealmObject fromJson(Realm realm, Class<?> type, JSONObject json) {
        checkInTransaction();
        ModelInfo info = info(type);
        if (info.primaryKey == null || !json.has(info.primaryKey.getName())) {
            throw new IllegalArgumentException("JSON object for " + type.getSimpleName() + " has no primary key.");
        }
        Object pk = coerce(info.primaryKey.getType(), json.opt(info.primaryKey.getName()));
        RealmObject target = find(type, pk);
        if (target == null) {
            target = createObject(realm, type, pk);
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            Field f = info.byName.get(name);
            // Keys for linked objects, lists and backlinks are skipped, so nested JSON objects and
            // arrays are not imported; Realm's createOrUpdateObjectFromJson instead writes them as
            // linked rows.
            if (f == null || f == info.primaryKey || info.backlinks.contains(f)
                    || RealmList.class.isAssignableFrom(f.getType()) || RealmModel.class.isAssignableFrom(f.getType())) {
                continue;
            }
            Object v = json.opt(name);
            set(f, target, v == JSONObject.NULL ? null : coerce(f.getType(), v));
        }
        return target;
    }

    /** Converts a JSON or query value to a field's Java type; a Date may be given as epoch millis. */
    static Object coerce(Class<?> type, Object v) {
        if (v == null) {
            return null;
        }
        if (type == Date.class) {
            return v instanceof Date ? v : new Date(v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString()));
        }
        if (type == String.class) {
            return v.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return v instanceof Boolean ? v : Boolean.parseBoolean(v.toString());
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            Number n = v instanceof Number ? (Number) v : Double.valueOf(v.toString());
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == byte.class || type == Byte.class) return n.byteValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
        }
        return v;
    }

    /** Every row of every class as JSON text, the content of writeCopyTo. */
    synchronized String dump() {
        // Produces JSON text keyed by each class's simple name, not a Realm database file as
        // Realm's writeCopyTo writes. A link is written as its target's primary key, or null when
        // the target class has none, and a date is written as epoch millis, so
        // 1970-01-01T00:00:01Z becomes 1000.
        JSONObject all = new JSONObject();
        try {
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> e : tables.entrySet()) {
                org.json.JSONArray rows = new org.json.JSONArray();
                for (RealmObject o : e.getValue().values()) {
                    JSONObject row = new JSONObject();
                    for (Field f : info(o.getClass()).fields) {
                        Object v = get(f, o);
                        if (v instanceof RealmObject) {
                            ModelInfo target = info(v.getClass());
                            v = target.primaryKey != null ? get(target.primaryKey, v) : null;
                        } else if (v instanceof RealmList) {
                            org.json.JSONArray ids = new org.json.JSONArray();
                            for (Object item : (RealmList<?>) v) {
                                ids.put(item instanceof RealmObject && info(item.getClass()).primaryKey != null
                                        ? get(info(item.getClass()).primaryKey, item) : item);
                            }
                            v = ids;
                        } else if (v instanceof Date) {
                            v = ((Date) v).getTime();
                        } else if (v instanceof byte[]) {
                            v = Arrays.toString((byte[]) v);
                        }
                        row.put(f.getName(), v == null ? JSONObject.NULL : v);
                    }
                    rows.put(row);
                }
                all.put(e.getKey().getSimpleName(), rows);
            }
        } catch (org.json.JSONException e) {
            Log.e("Realm", "dump", e);
        }
        return all.toString();
    }
}
