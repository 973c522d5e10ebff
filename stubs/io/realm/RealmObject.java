// Stand-in for Realm Java's io.realm.RealmObject (Realm is not served here and its native core runs on Android devices only).
package io.realm;

/**
 * Base of the models. A managed object is the very instance the store keeps (so setters inside a
 * transaction change the stored data); the fields here are transient so Gson and the store's
 * file writer skip them.
 */
public abstract class RealmObject implements RealmModel {
    /** The store holding this object, null while unmanaged. */
    transient RealmStore store;
    /** Set once the object is deleted, rolled back or replaced by a reload of its file. */
    transient boolean deleted;

    /** Unmanaged objects are always valid; managed ones until deleted. */
    public final boolean isValid() {
        return !deleted;
    }

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed");
        }
        store.delete(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (store == null) {
            throw new IllegalArgumentException("Only managed objects can have change listeners");
        }
        store.watch(this, listener);
    }

    public final void removeChangeListeners() {
        if (store != null) {
            store.unwatch(this);
        }
    }
}
