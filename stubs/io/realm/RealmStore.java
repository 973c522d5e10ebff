// Part of the stand-in for Realm Java (Realm is not served here and its native core runs on Android devices only).
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmFileException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of one Realm file, shared by every Realm opened on it in this process. Tables hold
 * the model objects themselves, in insertion order, keyed by the model's simple class name.
 *
 * File format (JSON): {"format": FORMAT, "schemaVersion": n, "tables": {"LogEntry": [row, ...]}}.
 * A row maps field names to values: Date as epoch milliseconds, a link to another model as that
 * object's row number in its table, a list as an array of such values; null fields are left out.
 * A table is turned into objects the first time its class is used; until then its rows are kept
 * as read (that is also what a migration edits).
 */
final class RealmStore {
    private static final String FORMAT = "io.realm stand-in";
    private static final Map<File, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    final RealmConfiguration config;
    /** Bumped on every change; live results re-run their query when it moves. */
    int version;
    private final Map<String, List<RealmModel>> tables = new HashMap<>();
    private JSONObject unread = new JSONObject();
    private long stampLength = -1;
    private long stampTime;
    private final ReentrantLock writeLock = new ReentrantLock();
    /** While a transaction is open: each table's objects and each object's field values at its start. */
    private Map<String, List<RealmModel>> savedTables;
    private Map<RealmModel, Object[]> savedValues;
    private final Map<Object, Watch> watches = new IdentityHashMap<>();
    /** Async results and objects whose first listener is told at once that they have loaded. */
    final Set<Object> asyncPending = Collections.newSetFromMap(new IdentityHashMap<>());

    private RealmStore(RealmConfiguration config) {
        this.config = config;
    }

    static RealmStore open(RealmConfiguration config) {
        synchronized (STORES) {
            RealmStore store = STORES.get(config.file);
            if (store == null) {
                store = new RealmStore(config);
                store.load();
                STORES.put(config.file, store);
            } else {
                store.reloadIfReplaced();
            }
            return store;
        }
    }

    /** Reads the file again if something else (a restore) has written it since this store did. */
    private synchronized void reloadIfReplaced() {
        if (config.file.length() != stampLength || config.file.lastModified() != stampTime) {
            load();
        }
    }

    /** Reads the file (creating it when missing); objects from before become invalid. */
    private synchronized void load() {
        for (List<RealmModel> table : tables.values()) {
            for (RealmModel object : table) {
                ((RealmObject) object).deleted = true;
            }
        }
        tables.clear();
        unread = new JSONObject();
        version++;
        File file = config.file;
        if (!file.exists()) {
            save();
            return;
        }
        long fileVersion;
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Only JSON files that this stub wrote itself are accepted, so a file made by the real
            // Realm library, whose storage format is binary rather than JSON, fails here with a
            // RealmFileException.
            if (!FORMAT.equals(root.optString("format"))) {
                throw new JSONException("not written by " + FORMAT);
            }
            unread = root.getJSONObject("tables");
            fileVersion = root.getLong("schemaVersion");
        } catch (IOException | JSONException e) {
            throw new RealmFileException("Not a Realm file that can be opened: " + file, e);
        }
        if (fileVersion > config.schemaVersion) {
            throw new IllegalArgumentException("The file has schema version " + fileVersion
                    + ", higher than the configured " + config.schemaVersion);
        }
        if (fileVersion < config.schemaVersion) {
            if (config.migration == null) {
                // When a migration is needed but none is configured, Realm throws
                // RealmMigrationNeededException. This stub throws IllegalStateException instead,
                // so a handler written for the Realm exception type will not catch it.
                throw new IllegalStateException("Migration is required from schema version " + fileVersion);
            }
            config.migration.migrate(new DynamicRealm(new RealmSchema(unread)), fileVersion, config.schemaVersion);
            save();
        } else {
            stampLength = file.length();
            stampTime = file.lastModified();
        }
    }

    /** The objects of a model class, read from the file on first use. */
    synchronized List<RealmModel> table(Class<?> clazz) {
        String name = clazz.getSimpleName();
        List<RealmModel> table = tables.get(name);
        if (table != null) {
            return table;
        }
        table = new ArrayList<>();
        tables.put(name, table);
        JSONArray rows = unread.optJSONArray(name);
        unread.remove(name);
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                RealmModel object = newInstance(clazz);
                ((RealmObject) object).store = this;
                table.add(object);
            }
            try {
                for (int i = 0; i < rows.length(); i++) {
                    readRow(table.get(i), rows.getJSONObject(i));
                }
            } catch (JSONException e) {
                throw new RealmFileException("Bad row in table " + name, e);
            }
        }
        if (savedTables != null) {
            remember(name, table);
        }
        return table;
    }

    private void readRow(RealmModel object, JSONObject row) throws JSONException {
        for (Field field : fields(object.getClass())) {
            if (row.isNull(field.getName())) {
                continue;
            }
            Object value = row.get(field.getName());
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                RealmList<Object> list = new RealmList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(fromFile(array.get(i), elementType(field)));
                }
                value = list;
            } else {
                value = fromFile(value, field.getType());
            }
            set(field, object, value);
        }
    }

    private Object fromFile(Object value, Class<?> type) {
        if (RealmModel.class.isAssignableFrom(type)) {
            return table(type).get(((Number) value).intValue());
        }
        if (type == Date.class) {
            return new Date(((Number) value).longValue());
        }
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        if (type == float.class || type == Float.class) {
            return number.floatValue();
        } else if (type == double.class || type == Double.class) {
            return number.doubleValue();
        } else if (type == long.class || type == Long.class) {
            return number.longValue();
        } else if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        return number;
    }

    /** Writes every table to the file (through a temporary file). */
    private synchronized void save() {
        try {
            Map<Object, Integer> rowNumbers = new IdentityHashMap<>();
            for (List<RealmModel> table : tables.values()) {
                for (int i = 0; i < table.size(); i++) {
                    rowNumbers.put(table.get(i), i);
                }
            }
            JSONObject out = new JSONObject();
            for (Iterator<String> names = unread.keys(); names.hasNext(); ) {
                String name = names.next();
                out.put(name, unread.get(name));
            }
            for (Map.Entry<String, List<RealmModel>> table : tables.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmModel object : table.getValue()) {
                    rows.put(writeRow(object, rowNumbers));
                }
                out.put(table.getKey(), rows);
            }
            JSONObject root = new JSONObject();
            root.put("format", FORMAT);
            root.put("schemaVersion", config.schemaVersion);
            root.put("tables", out);
            File file = config.file;
            File temporary = new File(file.getPath() + ".tmp");
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(temporary.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            stampLength = file.length();
            stampTime = file.lastModified();
        } catch (IOException | JSONException e) {
            throw new RealmFileException("Could not write " + config.file, e);
        }
    }

    private JSONObject writeRow(RealmModel object, Map<Object, Integer> rowNumbers) throws JSONException {
        JSONObject row = new JSONObject();
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object element : (List<?>) value) {
                    if (element != null) {
                        array.put(toFile(element, rowNumbers));
                    }
                }
                value = array;
            } else if (value != null) {
                value = toFile(value, rowNumbers);
            }
            // A NaN or infinite float or double is left out of the row, because org.json cannot
            // hold such numbers. The field then reads back as whatever its constructor sets, while
            // Realm stores and returns these values unchanged.
            if (value instanceof Number && !Double.isFinite(((Number) value).doubleValue())) {
                continue;
            }
            row.put(field.getName(), value);
        }
        return row;
    }

    private static Object toFile(Object value, Map<Object, Integer> rowNumbers) {
        if (value instanceof RealmModel) {
            return rowNumbers.get(value);
        }
        return value instanceof Date ? ((Date) value).getTime() : value;
    }

    // Writes

    private void checkWrite() {
        if (savedTables == null || !writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    /**
     * Waits for another thread's transaction to end, then remembers the state to roll back to (a
     * file replaced on disk is read first, so the commit does not overwrite it with older data).
     */
    void begin() {
        writeLock.lock();
        synchronized (this) {
            try {
                reloadIfReplaced();
            } catch (RuntimeException e) {
                writeLock.unlock();
                throw e;
            }
            savedTables = new HashMap<>();
            savedValues = new IdentityHashMap<>();
            for (Map.Entry<String, List<RealmModel>> table : tables.entrySet()) {
                remember(table.getKey(), table.getValue());
            }
        }
    }

    private void remember(String name, List<RealmModel> table) {
        savedTables.put(name, new ArrayList<>(table));
        for (RealmModel object : table) {
            List<Field> fields = fields(object.getClass());
            Object[] values = new Object[fields.size() * 2];
            for (int i = 0; i < fields.size(); i++) {
                values[2 * i] = get(fields.get(i), object);
                if (values[2 * i] instanceof List) {
                    values[2 * i + 1] = new ArrayList<>((List<?>) values[2 * i]);
                }
            }
            savedValues.put(object, values);
        }
    }

    /** Links every object reachable from a stored one into the store, writes the file, tells listeners. */
    void commit() {
        synchronized (this) {
            try {
                for (List<RealmModel> table : new ArrayList<>(tables.values())) {
                    for (int i = 0; i < table.size(); i++) {
                        resolveLinks(table.get(i));
                    }
                }
                version++;
                save();
            } finally {
                endTransaction();
            }
        }
        List<Watch> toTell;
        synchronized (this) {
            toTell = new ArrayList<>(watches.values());
        }
        for (Watch watch : toTell) {
            watch.deliver();
        }
    }

    /** Puts every object and field back as it was at begin; objects created since become invalid. */
    synchronized void cancel() {
        try {
            for (Map.Entry<String, List<RealmModel>> saved : savedTables.entrySet()) {
                List<RealmModel> table = tables.get(saved.getKey());
                for (RealmModel object : table) {
                    if (!savedValues.containsKey(object)) {
                        ((RealmObject) object).deleted = true;
                    }
                }
                table.clear();
                table.addAll(saved.getValue());
            }
            for (Map.Entry<RealmModel, Object[]> saved : savedValues.entrySet()) {
                RealmModel object = saved.getKey();
                List<Field> fields = fields(object.getClass());
                Object[] values = saved.getValue();
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), object, values[2 * i]);
                    if (values[2 * i] instanceof List) {
                        @SuppressWarnings("unchecked")
                        List<Object> list = (List<Object>) values[2 * i];
                        list.clear();
                        list.addAll((List<?>) values[2 * i + 1]);
                    }
                }
                ((RealmObject) object).deleted = false;
            }
            version++;
        } finally {
            endTransaction();
        }
    }

    private void endTransaction() {
        savedTables = null;
        savedValues = null;
        writeLock.unlock();
    }

    synchronized RealmModel create(Class<?> clazz, boolean keyed, Object key) {
        checkWrite();
        Field primaryKey = primaryKey(clazz);
        if (keyed != (primaryKey != null)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + (keyed
                    ? " has no primary key" : " has a primary key, use createObject(Class, Object)"));
        }
        if (keyed && findById(clazz, key) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + key);
        }
        RealmModel object = newInstance(clazz);
        if (keyed) {
            set(primaryKey, object, key);
        }
        add(object);
        return object;
    }

    private void add(RealmModel object) {
        table(object.getClass()).add(object);
        ((RealmObject) object).store = this;
        ((RealmObject) object).deleted = false;
        version++;
    }

    synchronized void delete(RealmModel object) {
        checkWrite();
        if (((RealmObject) object).deleted) {
            throw new IllegalStateException("Object is no longer valid to operate on");
        }
        List<RealmModel> table = table(object.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                break;
            }
        }
        ((RealmObject) object).deleted = true;
        version++;
    }

    /** The stored object with this "id", or null. */
    synchronized RealmModel findById(Class<?> clazz, Object key) {
        Field primaryKey = primaryKey(clazz);
        for (RealmModel object : table(clazz)) {
            if (Objects.equals(get(primaryKey, object), key)) {
                return object;
            }
        }
        return null;
    }

    /** Copies object (and, through links, other objects) into the store unless already stored. */
    synchronized RealmModel copyIn(RealmModel object, boolean update, Map<Object, Object> done) {
        checkWrite();
        if (object == null || isStoredHere(object)) {
            return object;
        }
        if (done.containsKey(object)) {
            return (RealmModel) done.get(object);
        }
        Class<?> clazz = object.getClass();
        Field primaryKey = primaryKey(clazz);
        RealmModel target = primaryKey == null ? null : findById(clazz, get(primaryKey, object));
        if (target != null && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + get(primaryKey, object));
        }
        boolean isNew = target == null;
        if (isNew) {
            target = newInstance(clazz);
        }
        done.put(object, target);
        copyFields(object, target, linked -> copyIn(linked, update, done));
        if (isNew) {
            add(target);
        }
        return target;
    }

    /** A detached copy of object and of the objects it links to. */
    synchronized RealmModel copyOut(RealmModel object, Map<Object, Object> done) {
        if (object == null) {
            return null;
        }
        if (done.containsKey(object)) {
            return (RealmModel) done.get(object);
        }
        RealmModel copy = newInstance(object.getClass());
        done.put(object, copy);
        copyFields(object, copy, linked -> copyOut(linked, done));
        return copy;
    }

    private static void copyFields(RealmModel from, RealmModel to, Function<RealmModel, RealmModel> link) {
        for (Field field : fields(from.getClass())) {
            Object value = get(field, from);
            if (value == null && field.getType() == RealmList.class) {
                value = new RealmList<>();
            }
            if (value instanceof List) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (List<?>) value) {
                    list.add(copyValue(element, link));
                }
                value = list;
            } else {
                value = copyValue(value, link);
            }
            set(field, to, value);
        }
    }

    private static Object copyValue(Object value, Function<RealmModel, RealmModel> link) {
        if (value instanceof RealmModel) {
            return link.apply((RealmModel) value);
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    private boolean isStoredHere(RealmModel object) {
        return ((RealmObject) object).store == this && !((RealmObject) object).deleted;
    }

    /**
     * Makes the links of a stored object point at stored objects: deleted ones are dropped, an
     * unmanaged one is replaced by the stored object with its "id" or else stored itself.
     */
    private void resolveLinks(RealmModel object) {
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                set(field, object, resolve((RealmModel) value));
            } else if (value instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) value;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof RealmModel) {
                        RealmModel linked = resolve((RealmModel) list.get(i));
                        if (linked == null) {
                            list.remove(i--);
                        } else if (linked != list.get(i)) {
                            list.set(i, linked);
                        }
                    }
                }
            }
        }
    }

    private RealmModel resolve(RealmModel linked) {
        if (linked == null || ((RealmObject) linked).store == this) {
            return linked == null || ((RealmObject) linked).deleted ? null : linked;
        }
        Field primaryKey = primaryKey(linked.getClass());
        RealmModel stored = primaryKey == null ? null : findById(linked.getClass(), get(primaryKey, linked));
        if (stored != null) {
            return stored;
        }
        add(linked);
        resolveLinks(linked);
        return linked;
    }

    // Listeners

    /** Listeners of one Realm, results or object, told on the looper of the thread that added them. */
    private static final class Watch {
        final Object target;
        final Looper looper = Looper.myLooper();
        final List<RealmChangeListener<Object>> listeners = new CopyOnWriteArrayList<>();

        Watch(Object target) {
            this.target = target;
        }

        void deliver() {
            Runnable tell = () -> {
                for (RealmChangeListener<Object> listener : listeners) {
                    listener.onChange(target);
                }
            };
            // On a thread without a Looper, listeners run at once on the thread that committed.
            // Realm instead refuses to add change listeners on a thread that has no Looper.
            if (looper == null) {
                tell.run();
            } else {
                new Handler(looper).post(tell);
            }
        }
    }

    @SuppressWarnings("unchecked")
    void watch(Object target, RealmChangeListener<?> listener) {
        Watch watch;
        boolean loaded;
        synchronized (this) {
            watch = watches.computeIfAbsent(target, Watch::new);
            watch.listeners.add((RealmChangeListener<Object>) listener);
            loaded = asyncPending.remove(target);
        }
        if (loaded) {
            watch.deliver();
        }
    }

    synchronized void unwatch(Object target, RealmChangeListener<?> listener) {
        Watch watch = watches.get(target);
        if (watch != null) {
            watch.listeners.remove(listener);
        }
    }

    synchronized void unwatch(Object target) {
        Watch watch = watches.remove(target);
        if (watch != null) {
            watch.listeners.clear();
        }
    }

    // Reflection over the models

    /** Instance fields of a model and its superclasses below RealmObject, transient ones left out. */
    static List<Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        // Only static and transient fields are skipped here, so a field marked
                        // with Realm's @Ignore annotation is still saved and copied by this stub,
                        // unlike Realm, which leaves such fields out of the schema.
                        if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    /** The element class of a list field. */
    static Class<?> elementType(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        return Object.class;
    }

    /** The "id" field, which is the primary key of the models that have one. */
    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            // The primary key is chosen by name alone: any field called "id" acts as the key and
            // no other field can. Realm instead uses the field annotated @PrimaryKey, whatever its
            // name, and treats an unannotated "id" as an ordinary field.
            if (field.getName().equals("id")) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static RealmModel newInstance(Class<?> clazz) {
        try {
            java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            RealmModel object = (RealmModel) constructor.newInstance();
            for (Field field : fields(clazz)) {
                if (field.getType() == RealmList.class) {
                    set(field, object, new RealmList<>()); // a Realm object's list is never null
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }
}
