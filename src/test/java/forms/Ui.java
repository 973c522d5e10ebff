/*
 * Static helpers that act for a user on the form and data screens in Robolectric tests. Each
 * action that can post work ends with AppTest.idle, so the next assert sees its result. Views are
 * found by the text they show and then by walking up their parents, either to one that takes
 * clicks or to the row that holds a given id. stored returns a detached copy of a Realm object,
 * which stays readable after its realm is closed.
 */
package forms;

import android.app.Activity;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.*;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import io.realm.*;
import testsupport.AppTest;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the form and data screens: menus, typing, rows, pop-up menus. */
public final class Ui {
    private Ui() {
    }

    public static View top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list counts as the one on top. An empty list throws
        // IndexOutOfBoundsException.
        return fragments.get(fragments.size() - 1).getView();
    }

    public static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        AppTest.idle();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppTest.idle();
    }

    public static void type(View root, int id, String text) {
        View view = root.findViewById(id);
        // A TextInputLayout id resolves to its inner EditText. Any other id must be an EditText,
        // or the cast throws.
        EditText edit = view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (EditText) view;
        edit.setText(text);
    }

    public static void tap(View root, String text) {
        // A label is often not clickable itself, so the loop below climbs to the nearest clickable
        // ancestor. If none is found it clicks the topmost view.
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        AppTest.idle();
    }

    public static TextView find(View view, String text) {
        return AppTest.findText(view, text);
    }

    public static View inRow(View root, String text, int id) {
        // The first ancestor of the text that contains the id counts as its row. A text that is
        // not shown makes row null and throws NullPointerException.
        View row = find(root, text);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        return row.findViewById(id);
    }

    public static void rowAction(View root, String text, int button, int item) {
        // Opens the row's pop-up by its button, then picks the item from that pop-up.
        inRow(root, text, button).performClick();
        if (!AppTest.clickPopup(item)) throw new AssertionError("no pop-up item " + item);
    }

    public static void undo(Activity activity) {
        click(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action);
    }

    public static <T extends RealmModel> T stored(Class<T> type, String field, String value) {
        Realm realm = Realm.getDefaultInstance();
        T found = realm.where(type).equalTo(field, value).findFirst();
        // Copied before close, because managed Realm objects can't be read once their realm is
        // closed.
        T copy = found == null ? null : realm.copyFromRealm(found);
        realm.close();
        return copy;
    }
}
