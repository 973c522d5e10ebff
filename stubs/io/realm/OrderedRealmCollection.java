// Stand-in for Realm Java's io.realm.OrderedRealmCollection (Realm is not served here and its native core runs on Android devices only).
package io.realm;

import java.util.List;

/** What RealmResults and RealmList share: an ordered list that can tell whether it is still usable. */
public interface OrderedRealmCollection<E> extends List<E> {
    boolean isValid();
}
