// Stand-in for Realm Java's io.realm.Case (Realm is not served here and its native core runs on Android devices only).
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
