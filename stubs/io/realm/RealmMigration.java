// Stand-in for Realm Java's io.realm.RealmMigration (Realm is not served here and its native core runs on Android devices only).
package io.realm;

/** Upgrades a file written with a lower schema version when it is opened. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
