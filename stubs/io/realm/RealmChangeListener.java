// Stand-in for Realm Java's io.realm.RealmChangeListener (Realm is not served here and its native core runs on Android devices only).
package io.realm;

/** Told about a Realm, results or object after a committed change (and once an async find has loaded). */
public interface RealmChangeListener<T> {
    void onChange(T element);
}
