// Stand-in for io.realm.Sort (Realm Java).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
