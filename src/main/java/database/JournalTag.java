/*
 * Stores a tag with an id, a title and a color string as a Realm object that LogEntry holds in its
 * tags list. Getters and setters forward to realmGet$ and realmSet$ methods, which alone touch the
 * fields, and the constructor injects the object context for a RealmObjectProxy instance.
 */
package database;

import io.realm.JournalTagRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

// Journal Tag Realm object; can be freely assigned to a Journal item

public class JournalTag extends RealmObject implements JournalTagRealmProxyInterface {
    private String id;
    private String title;
    /**
     * Kept as an unparsed string; no format is checked when it is set.
     */
    private String color;

    public JournalTag() {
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

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public String getColor() {
        return realmGet$color();
    }

    public void setColor(String color) {
        realmSet$color(color);
    }

    @Override
    public String realmGet$color() {
        return color;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$color(String color) {
        this.color = color;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }
}
