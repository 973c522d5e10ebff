/*
 * Realm model for a saved style: its id, title and JSON. Migration step three gives each style an
 * id and swaps style titles in entries for it.
 */
package database;

import io.realm.RealmObject;

public class SavedStyle extends RealmObject {

    private String id;
    private String title;
    private String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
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
