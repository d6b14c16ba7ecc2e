// Stand-in for io.realm.DynamicRealm (Realm Java): the schema view a migration works on. The in-memory
// store never migrates a file, so nothing opens one.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
