// Stand-in for io.realm.RealmMigration (Realm Java). The in-memory store never opens an older file, so
// migrations are accepted but never run.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
