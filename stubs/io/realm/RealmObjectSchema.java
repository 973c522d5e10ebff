// Stand-in for Realm Java's io.realm.RealmObjectSchema, old (pre-5) API (Realm is not served here and its native core runs on Android devices only).
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class of a file being migrated. Field changes apply to its rows; keys, indexes and
 * nullability are not kept in the file, so those calls only return this schema.
 */
public class RealmObjectSchema {
    private final JSONArray rows;

    RealmObjectSchema(JSONArray rows) {
        this.rows = rows;
    }

    /** Changes one row of the class. */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    /** Rows without the field get the type's default: false or 0 for primitives, null otherwise. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        Object initial = fieldType == boolean.class ? Boolean.FALSE
                : fieldType.isPrimitive() ? (Object) 0 : null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (!row.has(fieldName)) {
                put(row, fieldName, initial);
            }
        }
        return this;
    }

    /** Every row gets an empty list of links. */
    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        for (int i = 0; i < rows.length(); i++) {
            put(rows.optJSONObject(i), fieldName, new JSONArray());
        }
        return this;
    }

    /** The field and its values are dropped from every row. */
    public RealmObjectSchema removeField(String fieldName) {
        for (int i = 0; i < rows.length(); i++) {
            rows.optJSONObject(i).remove(fieldName);
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (int i = 0; i < rows.length(); i++) {
            function.apply(new DynamicRealmObject(rows.optJSONObject(i)));
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        return this;
    }

    public RealmObjectSchema addIndex(String fieldName) {
        return this;
    }

    public RealmObjectSchema removeIndex(String fieldName) {
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        return this;
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        return this;
    }

    static void put(JSONObject row, String fieldName, Object value) {
        try {
            row.put(fieldName, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
