// Stand-in for io.realm.exceptions.RealmError (Realm Java): an unrecoverable storage error.
package io.realm.exceptions;

public class RealmError extends Error {
    public RealmError(String detailMessage) {
        super(detailMessage);
    }
}
