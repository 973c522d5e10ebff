// Stand-in for Realm Java's io.realm.DynamicRealmObject (Realm is not served here and its native core runs on Android devices only).
package io.realm;

import org.json.JSONObject;

/** One row of a file being migrated, read and written by field name. */
public class DynamicRealmObject {
    private final JSONObject row;

    DynamicRealmObject(JSONObject row) {
        this.row = row;
    }

    /** The field's text, or null when it is null or missing. */
    public String getString(String fieldName) {
        return row.isNull(fieldName) ? null : row.optString(fieldName);
    }

    public void setString(String fieldName, String value) {
        set(fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }

    /** A null value makes the field null. */
    public void set(String fieldName, Object value) {
        RealmObjectSchema.put(row, fieldName, value);
    }
}
