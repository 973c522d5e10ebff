/*
 * A form entry with a fixed title and a category and visibility flag that can be changed after
 * construction; getVisible reports whatever the constructor or setVisible last stored.
 */
package data;

public class DataFormItem {
    private final String title;
    private boolean visible;
    private String category;

    public DataFormItem(String title, String category, boolean visible) {
        this.title = title;
        this.visible = visible;
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean toggled) {
        this.visible = toggled;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
