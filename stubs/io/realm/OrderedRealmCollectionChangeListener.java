// Stand-in for io.realm.OrderedRealmCollectionChangeListener (Realm Java).
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
