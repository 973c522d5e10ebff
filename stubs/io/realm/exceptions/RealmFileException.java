// Stand-in for Realm Java's io.realm.exceptions.RealmFileException (Realm is not served here and its native core runs on Android devices only).
package io.realm.exceptions;

/** The Realm file could not be read or written, or is not a Realm file. */
public class RealmFileException extends RuntimeException {
    public RealmFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
