/*
 * Realm model for a named dictionary: a generated id, a title and the dictionary text. Migration
 * step three fills the ids and maps titles to them for journal JSON.
 */
package database;

import io.realm.RealmObject;

public class SavedDictionary extends RealmObject {

    private String id;
    private String title;
    private String dictionary;

    public String getDictionary() {
        return dictionary;
    }

    public void setDictionary(String dictionary) {
        this.dictionary = dictionary;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
