// Stand-in for io.realm.RealmObject (Realm Java): base class of the app's models. A managed object is the
// store's own instance (RealmStore), so its setters write the stored row directly.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public abstract class RealmObject implements RealmModel {
    transient Realm realm;
    transient RealmStore store;
    transient volatile boolean deleted;
    private final transient List<Runnable> observers = new ArrayList<>();

    /** True for unmanaged objects; false once the managed row is deleted. */
    public boolean isValid() {
        return !deleted;
    }

    public boolean isManaged() {
        return store != null;
    }

    public void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.delete(this);
    }

    /** The owning Realm, or null for an unmanaged object. */
    public Realm getRealm() {
        return store == null ? null : realm;
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        listen((changeSet) -> listener.onChange((E) this));
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        listen((changeSet) -> listener.onChange((E) this, changeSet));
    }

    public void removeAllChangeListeners() {
        synchronized (observers) {
            for (Runnable observer : observers) {
                store.unobserve(observer);
            }
            observers.clear();
        }
    }

    private interface Delivery {
        void deliver(ObjectChangeSet changeSet);
    }

    /** After each commit that changed or deleted this object, the listener runs on this thread's Looper. */
    private void listen(Delivery delivery) {
        if (store == null) {
            throw new IllegalArgumentException("Only managed objects can have change listeners.");
        }
        final List<Object>[] last = new List[]{RealmStore.signature(this)};
        final boolean[] reportedDeleted = {false};
        Runnable check = () -> {
            if (reportedDeleted[0]) {
                return;
            }
            List<Object> now = deleted ? last[0] : RealmStore.signature(this);
            if (!deleted && now.equals(last[0])) {
                return;
            }
            List<String> changed = new ArrayList<>();
            List<java.lang.reflect.Field> fields = RealmStore.info(getClass()).fields;
            for (int i = 0; i < fields.size(); i++) {
                if (!java.util.Objects.equals(now.get(i), last[0].get(i))) {
                    changed.add(fields.get(i).getName());
                }
            }
            last[0] = now;
            final boolean gone = deleted;
            reportedDeleted[0] = gone;
            String[] names = changed.toArray(new String[0]);
            delivery.deliver(new ObjectChangeSet() {
                @Override
                public boolean isDeleted() {
                    return gone;
                }

                @Override
                public String[] getChangedFields() {
                    return names;
                }
            });
        };
        synchronized (observers) {
            observers.add(store.observe(check));
        }
    }
}
