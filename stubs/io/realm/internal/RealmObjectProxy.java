// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy (Realm is not served here and its native core runs on Android devices only).
package io.realm.internal;

/**
 * Implemented by Realm's generated proxy classes. This stand-in stores the model objects
 * themselves, so no class implements it; the models only test for it.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
