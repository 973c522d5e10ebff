// Stand-in for Realm Java's io.realm.RealmQuery, old (pre-5) API (Realm is not served here and its native core runs on Android devices only).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Conditions on the model's fields (found by reflection; "tags.title" follows a link list and
 * matches when any linked object does). Conditions are ANDed; or() starts an alternative within
 * the current group, not() negates the next condition or group. Each call changes this query.
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<?> clazz;
    private final Supplier<List<?>> source;
    /** Open groups, innermost first; each is a list of alternatives, each a list of ANDed conditions. */
    private final Deque<Group> groups = new ArrayDeque<>();
    private boolean not;

    private static final class Group {
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
        final boolean negated;

        Group(boolean negated) {
            this.negated = negated;
            alternatives.add(new ArrayList<>());
        }
    }

    RealmQuery(Realm realm, Class<?> clazz) {
        this(realm, clazz, () -> realm.store.table(clazz));
    }

    private RealmQuery(Realm realm, Class<?> clazz, Supplier<List<?>> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        groups.push(new Group(false));
    }

    /** A query over the current contents of results (which stay live). */
    public static <E> RealmQuery<E> createQueryFromResult(RealmResults<E> results) {
        return new RealmQuery<>(results.realm, results.clazz, results::rows);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return condition(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return condition(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return in(fieldName, (Object[]) values);
    }

    public RealmQuery<E> in(String fieldName, Float[] values) {
        return in(fieldName, (Object[]) values);
    }

    private RealmQuery<E> in(String fieldName, Object[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided");
        }
        return condition(fieldName, v -> {
            for (Object value : values) {
                if (same(v, value)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Inclusive at both ends. */
    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return condition(fieldName, v -> v != null && compare(v, from) >= 0 && compare(v, to) <= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return condition(fieldName, v -> v != null && compare(v, value) < 0);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> v != null && (casing == Case.INSENSITIVE
                ? v.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : v.toString().contains(value)));
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> not() {
        not = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(not));
        not = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without beginGroup()");
        }
        Predicate<Object> group = matcher(groups.pop());
        add(group);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, source, predicate(), null);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAllSorted(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> findAllSorted(String[] fieldNames, Sort[] sortOrders) {
        return new RealmResults<>(realm, clazz, source, predicate(), comparator(clazz, fieldNames, sortOrders));
    }

    /** Runs at once; the first listener added to the results is told they have loaded. */
    public RealmResults<E> findAllSortedAsync(String fieldName, Sort sortOrder) {
        RealmResults<E> results = findAllSorted(fieldName, sortOrder);
        synchronized (realm.store) {
            realm.store.asyncPending.add(results);
        }
        return results;
    }

    /** The first match in table order, or null. */
    @SuppressWarnings("unchecked")
    public E findFirst() {
        Predicate<Object> predicate = predicate();
        synchronized (realm.store) {
            for (Object object : source.get()) {
                if (predicate.test(object)) {
                    return (E) object;
                }
            }
        }
        return null;
    }

    /**
     * Runs at once; the first listener added is told it has loaded. Without a match the result is
     * an object of the class that is not valid.
     */
    @SuppressWarnings("unchecked")
    public E findFirstAsync() {
        E first = findFirst();
        synchronized (realm.store) {
            if (first == null) {
                RealmObject missing = (RealmObject) RealmStore.newInstance(clazz);
                missing.store = realm.store;
                missing.deleted = true;
                first = (E) missing;
            }
            realm.store.asyncPending.add(first);
        }
        return first;
    }

    // Building and running

    private RealmQuery<E> condition(String fieldName, Predicate<Object> test) {
        Field[] path = path(fieldName);
        add(object -> {
            List<Object> values = new ArrayList<>();
            collect(object, path, 0, values);
            for (Object value : values) {
                if (test.test(value)) {
                    return true;
                }
            }
            return false;
        });
        return this;
    }

    private void add(Predicate<Object> condition) {
        if (not) {
            condition = condition.negate();
            not = false;
        }
        List<List<Predicate<Object>>> alternatives = groups.peek().alternatives;
        alternatives.get(alternatives.size() - 1).add(condition);
    }

    /** The conditions so far; later calls on this query do not change it. */
    private Predicate<Object> predicate() {
        if (groups.size() != 1) {
            throw new IllegalStateException("beginGroup() without endGroup()");
        }
        Group copy = new Group(false);
        copy.alternatives.clear();
        for (List<Predicate<Object>> alternative : groups.peek().alternatives) {
            copy.alternatives.add(new ArrayList<>(alternative));
        }
        return matcher(copy);
    }

    /** Matches when any non-empty alternative has all its conditions true (an empty group matches all). */
    private static Predicate<Object> matcher(Group group) {
        return object -> {
            boolean any = false;
            boolean matched = false;
            for (List<Predicate<Object>> alternative : group.alternatives) {
                if (alternative.isEmpty()) {
                    continue;
                }
                any = true;
                if (alternative.stream().allMatch(condition -> condition.test(object))) {
                    matched = true;
                    break;
                }
            }
            return (!any || matched) != group.negated;
        };
    }

    private Field[] path(String fieldName) {
        String[] names = fieldName.split("\\.");
        Field[] path = new Field[names.length];
        Class<?> type = clazz;
        for (int i = 0; i < names.length; i++) {
            path[i] = RealmStore.field(type, names[i]);
            type = List.class.isAssignableFrom(path[i].getType())
                    ? RealmStore.elementType(path[i]) : path[i].getType();
        }
        return path;
    }

    /** The values at the end of path; a link list gives one value per linked object. */
    private static void collect(Object object, Field[] path, int index, List<Object> values) {
        Object value = RealmStore.get(path[index], object);
        if (index == path.length - 1) {
            values.add(value);
        } else if (value instanceof List) {
            for (Object element : (List<?>) value) {
                if (element != null) {
                    collect(element, path, index + 1, values);
                }
            }
        } else if (value != null) {
            collect(value, path, index + 1, values);
        }
    }

    static Comparator<Object> comparator(Class<?> clazz, String[] fieldNames, Sort[] sortOrders) {
        Comparator<Object> order = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            Field field = RealmStore.field(clazz, fieldNames[i]);
            Comparator<Object> byField = (a, b) -> compare(RealmStore.get(field, a), RealmStore.get(field, b));
            order = order.thenComparing(sortOrders[i] == Sort.DESCENDING ? byField.reversed() : byField);
        }
        return order;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    /** Nulls first, numbers by value, anything else by its natural order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
