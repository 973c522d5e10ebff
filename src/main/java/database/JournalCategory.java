/*
 * Stores a category label with an id as a Realm object. getCategory and setCategory forward to
 * realmGet$category and realmSet$category, which read and write the plain field, and the
 * constructor injects the object context for a RealmObjectProxy instance.
 */
package database;

import io.realm.JournalCategoryRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

// Journal Category Realm object; can be freely assigned to a Journal item

public class JournalCategory extends RealmObject implements JournalCategoryRealmProxyInterface {
    private String id;
    private String category;

    public JournalCategory() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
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

    @Override
    public String realmGet$category() {
        return category;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    /**
     * Setters store their argument unchanged, so a null id or category is kept as null.
     */
    @Override
    public void realmSet$category(String category) {
        this.category = category;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }
}
