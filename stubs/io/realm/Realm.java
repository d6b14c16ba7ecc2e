// Stand-in for io.realm.Realm (Realm Java): the app's database, kept in memory by RealmStore, one store per
// configuration path. Only the members the app calls.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm implements Closeable {
    static Context applicationContext;

    final RealmConfiguration configuration;
    final RealmStore store;
    private volatile boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.forPath(configuration.getPath());
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Builds a fresh instance on every call, whereas Realm caches one reference-counted instance
     * per thread and configuration and returns that same object to repeated calls on one thread.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        configuration.checkInSchema(clazz);
        return new RealmQuery<>(this, clazz, () -> store.all(clazz));
    }

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    public void cancelTransaction() {
        store.cancel();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (store.inTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    /**
     * The transaction runs at once on its own Realm; the callbacks are posted to the calling thread's Looper
     * (run directly on a thread without one), and onSuccess fires even if this instance was closed meanwhile.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        // Runs the transaction synchronously on the calling thread and returns nothing, whereas
        // Realm runs it on a background thread, returns a RealmAsyncTask and refuses callbacks on
        // a thread without a Looper.
        Looper looper = Looper.myLooper();
        Handler handler = looper != null ? new Handler(looper) : null;
        Realm background = new Realm(configuration);
        Runnable callback;
        try {
            background.executeTransaction(transaction);
            callback = onSuccess == null ? null : onSuccess::onSuccess;
        } catch (Throwable e) {
            if (onError == null) {
                Log.e("Realm", "Async transaction failed", e);
                callback = null;
            } else {
                callback = () -> onError.onError(e);
            }
        } finally {
            background.close();
        }
        if (callback != null) {
            if (handler != null) {
                handler.post(callback);
            } else {
                callback.run();
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only sets the flag, and nothing here checks it, so the instance keeps working; Realm
        // throws IllegalStateException on use after the last close.
        closed = true;
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return RealmStore.detach(realmObject, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        if (realmObjects == null) {
            return copies;
        }
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (E o : realmObjects) {
            copies.add(RealmStore.detach(o, done));
        }
        return copies;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        configuration.checkInSchema(clazz);
        return (E) store.createObject(this, clazz, primaryKeyValue);
    }

    public void insertOrUpdate(RealmModel object) {
        configuration.checkInSchema(object.getClass());
        store.upsert(this, (RealmObject) object, new IdentityHashMap<>());
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        IdentityHashMap<Object, RealmObject> done = new IdentityHashMap<>();
        for (RealmModel o : objects) {
            configuration.checkInSchema(o.getClass());
            store.upsert(this, (RealmObject) o, done);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object, ImportFlag... flags) {
        configuration.checkInSchema(object.getClass());
        return (E) store.upsert(this, (RealmObject) object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects, ImportFlag... flags) {
        List<E> managed = new ArrayList<>();
        IdentityHashMap<Object, RealmObject> done = new IdentityHashMap<>();
        for (E o : objects) {
            configuration.checkInSchema(o.getClass());
            managed.add((E) store.upsert(this, (RealmObject) o, done));
        }
        return managed;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        configuration.checkInSchema(clazz);
        return (E) store.fromJson(this, clazz, json);
    }

    public <E extends RealmModel> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            try {
                createOrUpdateObjectFromJson(clazz, json.getJSONObject(i));
            } catch (JSONException e) {
                throw new io.realm.exceptions.RealmException("Could not map JSON: " + e.getMessage());
            }
        }
    }

    public void writeCopyTo(File destination) {
        if (destination.exists()) {
            throw new IllegalArgumentException("The destination file already exists: " + destination);
        }
        try (FileOutputStream out = new FileOutputStream(destination)) {
            // Writes the store's dump string as UTF-8 text, not a Realm database file as Realm
            // does.
            out.write(store.dump().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new io.realm.exceptions.RealmException(e.getMessage());
        }
    }

    /** The in-memory store keeps no ciphertext: the copy is written like writeCopyTo's. */
    public void writeEncryptedCopyTo(File destination, byte[] key) {
        writeCopyTo(destination);
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
