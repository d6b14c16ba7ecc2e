// Stand-in for io.realm.ObjectChangeSet (Realm Java): what changed in one object since the last notice.
package io.realm;

public interface ObjectChangeSet {
    boolean isDeleted();

    String[] getChangedFields();
}
