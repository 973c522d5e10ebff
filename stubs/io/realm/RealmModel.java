// Stand-in for Realm Java's io.realm.RealmModel (Realm is not served here and its native core runs on Android devices only).
package io.realm;

/** Marks a class whose objects a Realm can store. */
public interface RealmModel {
}
