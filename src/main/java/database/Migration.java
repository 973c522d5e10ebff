/*
 * Upgrades the stored Realm schema and its data one version at a time, from an older database
 * version up to DB_VERSION. migrate runs the private version steps in ascending order. Each check
 * tests the counter that the step before just raised, so a database at version 1 passes through
 * all five steps, while one at version 4 runs only the last two. Step three is the only step that
 * carries state between types. It fills name-to-id maps while giving categories, styles and
 * dictionaries new ids, then uses those maps to rewrite the references stored inside log entry and
 * journal JSON.
 */
package database;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Migration implements RealmMigration {
    /**
     * Target schema version. The highest step in migrate moves data from 5 to 6, so this value
     * must rise together with any new step.
     */
    public static int DB_VERSION = 6;

    private void versionOne(RealmSchema schema) {
        schema.create("SavedDictionary")
                .addField("title", String.class)
                .addField("dictionary", String.class);

        schema.create("CustomJournal")
                .addField("title", String.class)
                .addField("json", String.class);

        // LogEntry.id becomes nullable, so rows may exist without an id after this step.
        RealmObjectSchema schema2 = schema.get("LogEntry");
        schema2.setNullable("id", true);

    }

    /**
     * Categories are keyed by their name here; step three replaces that key with a generated id.
     */
    private void versionTwo(RealmSchema schema) {

        // add category to journal
        schema.get("CustomJournal")
                .addField("category", String.class);

        // create categories
        schema.create("JournalCategory")
                .addField("category", String.class)
                .addPrimaryKey("category");
    }

    /**
     * Relies on step two having run, since it reads JournalCategory and CustomJournal.category,
     * which step two creates.
     */
    private void versionThree(RealmSchema schema) {

        // Maps from title or name to the new UUID, one per referenced type. The first three
        // transforms fill them and the last two read them, so the schema calls below must stay in
        // this order. When two rows share a title, only the id of the last row seen is kept.
        final HashMap<String, String> hashMapDictionary = new HashMap<>();
        final HashMap<String, String> hashMapStyle = new HashMap<>();
        final HashMap<String, String> hashMapCategories = new HashMap<>();

        // give categories ids and remember which id belongs to which name
        schema.get("JournalCategory")
                .removePrimaryKey()
                .addField("id", String.class)
                .transform(new RealmObjectSchema.Function() {

                    @Override
                    public void apply(DynamicRealmObject obj) {
                        // Each row gets a fresh random id, and the primary key is added only after
                        // every row holds one, because a key column cannot hold repeated values.
                        String newId = UUID.randomUUID().toString();
                        obj.setString("id", newId);
                        hashMapCategories.put(obj.getString("category"), newId);
                    }
                })
                .addPrimaryKey("id")
                .setRequired("category", true);

        // create hashmap of style ids and titles
        // add id to styles
        schema.get("SavedStyle")
                .addField("id", String.class)
                .transform(obj -> {
                    String newId = UUID.randomUUID().toString();
                    hashMapStyle.put(obj.getString("title"), newId);
                    obj.setString("id", newId);
                })
                .addPrimaryKey("id");

        // add id to dictionaries
        schema.get("SavedDictionary")
                .addField("id", String.class)
                .transform(obj -> {
                    String newId = UUID.randomUUID().toString();
                    hashMapDictionary.put(obj.getString("title"), newId);
                    obj.setString("id", newId);
                })
                .addPrimaryKey("id");

        // update log entry styles
        schema.get("LogEntry")
                .transform(obj -> {
                    try {
                        // With no saved styles there is nothing to rewrite, so every log entry is
                        // left untouched.
                        if (!hashMapStyle.isEmpty()) {
                            String jsonData = (obj.getString("JSONData"));
                            JSONObject j = new JSONObject(jsonData);
                            JSONArray arItems = j.getJSONArray("Items");

                            // Example: an item {"Style":"Bold"}, with Bold mapped to id abc,
                            // becomes {"StyleID":"abc"}. Items whose title matches no saved style
                            // keep their Style key.
                            for (int x = 0; x < arItems.length(); x++) {
                                if (arItems.getJSONObject(x).has("Style")) {
                                    String style = arItems.getJSONObject(x).getString("Style");
                                    if (hashMapStyle.containsKey(style)) {
                                        arItems.getJSONObject(x).remove("Style");
                                        arItems.getJSONObject(x).put("StyleID", hashMapStyle.get(style));
                                    }
                                }
                            }
                            // Written back only after the whole array is processed. An exception,
                            // such as a null JSONData or a missing Items array, is printed and
                            // leaves this row unchanged.
                            obj.set("JSONData", j.toString());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });

        // convert category names to ids in Custom Journals
        schema.get("CustomJournal")
                .addField("id", String.class)
                .transform(obj -> {
                    // Every journal gets its new id before any parsing, so the id is set even when
                    // the JSON rewrite below fails.
                    obj.setString("id", UUID.randomUUID().toString());

                    try {
                        String category = obj.getString("category");

                        // Category names that match no known category are left as the name.
                        if (category != null && !hashMapCategories.isEmpty()) {
                            if (hashMapCategories.containsKey(category)) {
                                obj.set("category", hashMapCategories.get(category));
                            }
                        }

                        if (!hashMapDictionary.isEmpty() || !hashMapStyle.isEmpty()) {
                            String json = (obj.getString("json"));
                            JSONObject j = new JSONObject(json);
                            JSONArray arItems = j.getJSONArray("Items");

                            for (int x = 0; x < arItems.length(); x++) {

                                // A dictionary title becomes a DictionaryID key that holds the new
                                // dictionary id.
                                if (arItems.getJSONObject(x).has("Dictionary") && (!hashMapDictionary.isEmpty())) {

                                    String dictionaryTitle = arItems.getJSONObject(x).getString("Dictionary");

                                    if (hashMapDictionary.containsKey(dictionaryTitle)) {
                                        arItems.getJSONObject(x).remove("Dictionary");
                                        arItems.getJSONObject(x).put("DictionaryID", hashMapDictionary.get(dictionaryTitle));
                                    }
                                }

                                // Here the key stays Style, and its value changes from the style
                                // title to the style id.
                                if (arItems.getJSONObject(x).has("Style") && (!hashMapStyle.isEmpty())) {

                                    String styleTitle = arItems.getJSONObject(x).getString("Style");

                                    if (hashMapStyle.containsKey(styleTitle)) {
                                        arItems.getJSONObject(x).remove("Style");
                                        arItems.getJSONObject(x).put("Style", hashMapStyle.get(styleTitle));
                                    }
                                }
                            }
                            // As with log entries, the JSON is saved only if parsing and the whole
                            // loop finish without an exception.
                            obj.set("json", j.toString());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                })
                .addPrimaryKey("id");
    }

    /**
     * JournalTag is created first because the tags list field below needs its schema as the link
     * target.
     */
    private void versionFour(RealmSchema schema) {

        // create new JournalTag object
        schema.create("JournalTag")
                .addField("title", String.class)
                .addField("color", String.class)
                .addField("id", String.class)
                .addPrimaryKey("id");

        // update LogEntry with relationship
        schema.get("LogEntry")
                .removeField("dateFilter")
                .removeField("hasStarLevel")
                .removeField("ipAddress")
                .addRealmListField("tags", schema.get("JournalTag"));
    }

    private void versionFive(RealmSchema schema) {

        // add journal options and file field to CustomJournal
        schema.get("CustomJournal")
                .addField("isRatingIncluded", boolean.class)
                .addField("isLocationDisabled", boolean.class)
                .addField("isTagsDisabled", boolean.class)
                .addField("isPhotosDisabled", boolean.class)
                .addField("file", String.class)
                .addIndex("title")
                .addField("isLocationOnByDefault", boolean.class)
                .transform(obj -> {
                    // Existing journals get rating and location-by-default switched on; the other
                    // new flags keep the boolean default of false.
                    obj.setBoolean("isRatingIncluded", true);
                    obj.setBoolean("isLocationOnByDefault", true);

                    try {
                        String json = obj.getString("json");
                        // A journal with no JSON keeps the two flags set above and leaves file
                        // unset.
                        if (json == null)
                            return;

                        JSONObject jsonObject = new JSONObject(json);

                        // Copies the File entry from the journal JSON into the new file column;
                        // without that entry, file stays unset.
                        if (jsonObject.has("File"))
                            obj.setString("file", jsonObject.getString("File"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

        // update LogEntry with place field and move image paths into a JSON array
        schema.get("LogEntry")
                .addField("JSONPhotoPaths", String.class)
                .addIndex("type")
                .removeField("details")
                .removeField("distanceFilter")
                .removeIndex("kvp")
                .removeIndex("comment")
                .removeIndex("file")
                .addField("place", String.class)
                .transform(obj -> {
                    // Runs before the imagePath fields are removed, so their values can still be
                    // read. Example: paths a, null, empty, b, null give ["a","b"], in slot order.
                    JSONArray photoPaths = new JSONArray();
                    String[] imagePaths = new String[5];

                    imagePaths[0] = obj.getString("imagePath1");
                    imagePaths[1] = obj.getString("imagePath2");
                    imagePaths[2] = obj.getString("imagePath3");
                    imagePaths[3] = obj.getString("imagePath4");
                    imagePaths[4] = obj.getString("imagePath5");

                    for (int i = 0; i < 5; i++) {
                        String path = imagePaths[i];

                        if (path != null && path.length() > 0)
                            photoPaths.put(path);
                    }

                    obj.setString("JSONPhotoPaths", photoPaths.toString());
                })
                .removeField("imagePath1")
                .removeField("imagePath2")
                .removeField("imagePath3")
                .removeField("imagePath4")
                .removeField("imagePath5");
    }

    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {

        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // These are plain ifs, not else-ifs, so each step's increment lets the next step run in
        // the same call. A version outside 1 to 5 changes nothing.
        if (oldVersion == 1) {

            versionOne(schema);
            oldVersion++;

        }
        if (oldVersion == 2) {

            versionTwo(schema);
            oldVersion++;

        }
        if (oldVersion == 3) {
            versionThree(schema);
            oldVersion++;
        }
        if (oldVersion == 4) {
            versionFour(schema);
            oldVersion++;
        }
        if (oldVersion == 5) {
            versionFive(schema);
            oldVersion++;
        }
    }

    @Override
    public boolean equals(Object object) {
        // Every Migration instance equals every other, since the class holds no instance state;
        // hashCode agrees with this by hashing the class itself.
        return object != null && object instanceof Migration;
    }

    @Override
    public int hashCode() {
        return Migration.class.hashCode();
    }
}
