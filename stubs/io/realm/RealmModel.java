// Stand-in for io.realm.RealmModel (Realm Java): marker of model classes.
package io.realm;

public interface RealmModel {
}
