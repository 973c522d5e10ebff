// Stand-in for Realm Java's io.realm.DynamicRealm (Realm is not served here and its native core runs on Android devices only).
package io.realm;

/** What a RealmMigration gets: the file's rows, edited through the schema. */
public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
