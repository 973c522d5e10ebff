// Stand-in for Realm Java's io.realm.RealmResults, old (pre-5) API (Realm is not served here and its native core runs on Android devices only).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The live, read-only result of a query: it runs the query again whenever the store has changed
 * since it last ran, so it follows commits (and objects created or deleted in a transaction).
 * Iterators walk a snapshot, so deleting while looping over the results is safe.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final Realm realm;
    final Class<?> clazz;
    private final Supplier<List<?>> source;
    private final Predicate<Object> filter;
    private final Comparator<Object> order;
    private List<E> rows;
    private int seenVersion;

    RealmResults(Realm realm, Class<?> clazz, Supplier<List<?>> source, Predicate<Object> filter, Comparator<Object> order) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        this.filter = filter;
        this.order = order;
    }

    @SuppressWarnings("unchecked")
    List<E> rows() {
        synchronized (realm.store) {
            if (rows == null || seenVersion != realm.store.version) {
                seenVersion = realm.store.version;
                List<E> matches = new ArrayList<>();
                for (Object object : source.get()) {
                    if (filter.test(object)) {
                        matches.add((E) object);
                    }
                }
                if (order != null) {
                    matches.sort(order);
                }
                rows = matches;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    /** False once the Realm it came from is closed. */
    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }

    /** Queries run at once here, so results are always loaded. */
    public boolean isLoaded() {
        return true;
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, clazz, source, filter,
                RealmQuery.comparator(clazz, new String[]{fieldName}, new Sort[]{sortOrder}));
    }

    /** Deletes every object in the results (inside a transaction); true if there were any. */
    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(rows());
        for (E object : all) {
            realm.store.delete((RealmModel) object);
        }
        return !all.isEmpty();
    }

    /** Told after each commit (and, for async results, once loaded). */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.store.watch(this, listener);
    }

    void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.store.unwatch(this, listener);
    }

    public void removeChangeListeners() {
        realm.store.unwatch(this);
    }
}
