// Stand-in for Realm Java's io.realm.Realm, old (pre-5) API (Realm is not served here and its native core runs on Android devices only).
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmFileException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * One open Realm per thread and file, reference counted: getDefaultInstance on a thread returns
 * the same open Realm and each call needs its own close. All Realms of a file share one
 * in-process store, which writes the file on every commit.
 */
public class Realm {
    static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<File, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);

    final RealmStore store;
    private final Map<File, Realm> owner;
    private int count;
    private boolean inTransaction;

    private Realm(RealmStore store, Map<File, Realm> owner) {
        this.store = store;
        this.owner = owner;
    }

    /** Remembers the app's files dir; without a configuration yet, "default.realm" there is the default. */
    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Opens the default file (a file replaced on disk since it was last read is read again, and a
     * file of a lower schema version is migrated). Throws RealmFileException for a file that is
     * not a Realm file of this stand-in.
     */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before calling this method");
        }
        RealmStore store = RealmStore.open(configuration);
        Map<File, Realm> open = OPEN.get();
        Realm realm = open.get(configuration.file);
        if (realm == null) {
            realm = new Realm(store, open);
            open.put(configuration.file, realm);
        }
        realm.count++;
        return realm;
    }

    public void close() {
        if (count == 0) {
            return;
        }
        if (--count == 0) {
            if (inTransaction) {
                cancelTransaction();
            }
            owner.remove(store.config.file);
            store.unwatch(this);
        }
    }

    public boolean isClosed() {
        return count == 0;
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
        inTransaction = false;
        store.commit();
    }

    public void cancelTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
        inTransaction = false;
        store.cancel();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Notifications are always delivered here, so this changes nothing. */
    public void setAutoRefresh(boolean autoRefresh) {
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        store.watch(this, listener);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** For a class without an "id" primary key field. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return (E) store.create(clazz, false, null);
    }

    /** For a class whose primary key is its "id" field; the key must not exist yet. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return (E) store.create(clazz, true, primaryKeyValue);
    }

    /** Stores a copy (linked objects too) and returns it; an existing primary key throws. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealm(E object) {
        return (E) store.copyIn(object, false, new IdentityHashMap<>());
    }

    /** Like copyToRealm, but objects whose primary key exists are overwritten. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return (E) store.copyIn(object, true, new IdentityHashMap<>());
    }

    /** A detached deep copy. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        return (E) store.copyOut(object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E object : objects) {
            copies.add((E) store.copyOut(object, done));
        }
        return copies;
    }

    /** Copies the committed file to destination, which must not exist yet. */
    public void writeCopyTo(File destination) {
        if (destination.exists()) {
            throw new IllegalArgumentException("The destination file already exists: " + destination);
        }
        try {
            synchronized (store) {
                Files.copy(store.config.file.toPath(), destination.toPath());
            }
        } catch (IOException e) {
            throw new RealmFileException("Could not write a copy to " + destination, e);
        }
    }
}
