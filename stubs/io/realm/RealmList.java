// Stand-in for Realm Java's io.realm.RealmList (Realm is not served here and its native core runs on Android devices only).
package io.realm;

import java.util.ArrayList;

/**
 * A list field of a model (or a plain list the code builds). Models are stored as the objects
 * themselves, so a list is an ordinary list; the store saves its links when a transaction commits.
 */
public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    public RealmList() {
    }

    /** Lists are never detached from a closed Realm here. */
    @Override
    public boolean isValid() {
        return true;
    }
}
