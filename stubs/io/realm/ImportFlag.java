// Stand-in for io.realm.ImportFlag (Realm Java): accepted by copyToRealmOrUpdate, no effect in memory.
package io.realm;

public enum ImportFlag {
    CHECK_SAME_VALUES_BEFORE_SET
}
