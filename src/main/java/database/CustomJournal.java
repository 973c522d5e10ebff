/*
 * Persists one journal definition as a Realm object: an id, title and category, a file path, raw
 * JSON text and five boolean switches for location, photos, rating and tags. Each public getter
 * and setter forwards to a matching realmGet$ or realmSet$ method, and only those methods touch
 * the fields, so a subclass that overrides them changes every access path at once. The constructor
 * has a RealmObjectProxy instance inject its object context before any value is read.
 */
package database;

import io.realm.CustomJournalRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

// Custom Journal Realm object; contains all data for defining a Journal

public class CustomJournal extends RealmObject implements CustomJournalRealmProxyInterface {
    private String id;
    /**
     * file and json are stored independently; each setter writes only its own field, and nothing
     * in this class keeps the path and the raw text consistent.
     */
    private String file; // json file path
    private String title;
    private String category;
    /**
     * isLocationOnByDefault and isLocationDisabled are separate flags, and no code here rejects
     * both being true at once.
     */
    private boolean isLocationOnByDefault;
    private boolean isLocationDisabled;
    private boolean isPhotosDisabled;
    private boolean isRatingIncluded;
    private boolean isTagsDisabled;
    private String json; // raw string json data

    /**
     * The injection runs only when this instance is a RealmObjectProxy; a plain new
     * CustomJournal() skips it and keeps its values in these fields.
     */
    public CustomJournal() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Boolean getters drop the get prefix and setters drop the is prefix; for example,
     * setLocationOnByDefault(true) writes isLocationOnByDefault through
     * realmSet$isLocationOnByDefault.
     */
    public boolean isLocationOnByDefault() {
        return realmGet$isLocationOnByDefault();
    }

    public void setLocationOnByDefault(boolean toggled) {
        realmSet$isLocationOnByDefault(toggled);
    }

    public boolean isLocationDisabled() {
        return realmGet$isLocationDisabled();
    }

    public void setLocationDisabled(boolean toggled) {
        realmSet$isLocationDisabled(toggled);
    }

    public boolean isPhotosDisabled() {
        return realmGet$isPhotosDisabled();
    }

    public void setPhotosDisabled(boolean toggled) {
        realmSet$isPhotosDisabled(toggled);
    }

    public boolean isRatingIncluded() {
        return realmGet$isRatingIncluded();
    }

    public void setRatingIncluded(boolean toggled) {
        realmSet$isRatingIncluded(toggled);
    }

    public boolean isTagsDisabled() {
        return realmGet$isTagsDisabled();
    }

    public void setTagsDisabled(boolean toggled) {
        realmSet$isTagsDisabled(toggled);
    }

    public String getJson() {
        return realmGet$json();
    }

    public void setJson(String json) {
        realmSet$json(json);
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public String getCategory() {
        return realmGet$category();
    }

    public void setCategory(String category) {
        realmSet$category(category);
    }

    public String getFile() {
        return realmGet$file();
    }

    public void setFile(String file) {
        realmSet$file(file);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    /**
     * The realmGet$ methods implement CustomJournalRealmProxyInterface and return the raw fields,
     * and the public getters above call these instead of reading the fields directly.
     */
    @Override
    public String realmGet$category() {
        return category;
    }

    @Override
    public String realmGet$file() {
        return file;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$isLocationDisabled() {
        return isLocationDisabled;
    }

    @Override
    public boolean realmGet$isLocationOnByDefault() {
        return isLocationOnByDefault;
    }

    @Override
    public boolean realmGet$isPhotosDisabled() {
        return isPhotosDisabled;
    }

    @Override
    public boolean realmGet$isRatingIncluded() {
        return isRatingIncluded;
    }

    @Override
    public boolean realmGet$isTagsDisabled() {
        return isTagsDisabled;
    }

    @Override
    public String realmGet$json() {
        return json;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    /**
     * The realmSet$ methods are the only writers of the fields; they store each value as given,
     * null included, with no validation.
     */
    @Override
    public void realmSet$category(String category) {
        this.category = category;
    }

    @Override
    public void realmSet$file(String file) {
        this.file = file;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$isLocationDisabled(boolean isLocationDisabled) {
        this.isLocationDisabled = isLocationDisabled;
    }

    @Override
    public void realmSet$isLocationOnByDefault(boolean isLocationOnByDefault) {
        this.isLocationOnByDefault = isLocationOnByDefault;
    }

    @Override
    public void realmSet$isPhotosDisabled(boolean isPhotosDisabled) {
        this.isPhotosDisabled = isPhotosDisabled;
    }

    @Override
    public void realmSet$isRatingIncluded(boolean isRatingIncluded) {
        this.isRatingIncluded = isRatingIncluded;
    }

    @Override
    public void realmSet$isTagsDisabled(boolean isTagsDisabled) {
        this.isTagsDisabled = isTagsDisabled;
    }

    @Override
    public void realmSet$json(String json) {
        this.json = json;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }
}
