// Stand-in for Realm Java's io.realm.RealmSchema (Realm is not served here and its native core runs on Android devices only).
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The classes of a file being migrated; each is the list of its rows as read from the file. */
public class RealmSchema {
    private final JSONObject tables;

    RealmSchema(JSONObject tables) {
        this.tables = tables;
    }

    /** A new class with no rows. */
    public RealmObjectSchema create(String className) {
        try {
            tables.put(className, new JSONArray());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return get(className);
    }

    /** The class, or null if the file has no such class. */
    public RealmObjectSchema get(String className) {
        JSONArray rows = tables.optJSONArray(className);
        return rows == null ? null : new RealmObjectSchema(rows);
    }
}
