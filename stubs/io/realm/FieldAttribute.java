// Stand-in for io.realm.FieldAttribute (Realm Java): schema attributes named by the migration.
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
