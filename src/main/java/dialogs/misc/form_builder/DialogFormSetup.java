/*
 * Runs the first step of building a custom form: the user enters a unique name, picks an icon from
 * a grid and optionally a category and extra options. On creation the dialog pulls its values from
 * the ActivityFormBuilder, then restores any saved instance state. It then fills the icon list
 * from a JSON asset and binds the grid. Category picking and option editing open child dialogs
 * that report back through the listener callbacks or by writing into this dialog's fields. The
 * next menu item validates the name against stored journals, pushes everything into the builder,
 * marks it initialized and closes the dialog.
 */
package dialogs.misc.form_builder;

import activities.ActivityFormBuilder;
import activities.utilities.form_builder.FormBuilderLoader;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import database.CustomJournal;

import dialogs.FullScreenDialog;
import dialogs.editors.DialogCategoryEditor;

import interfaces.listeners.item_listeners.ItemClickListener;
import interfaces.listeners.item_listeners.ItemEditedListener;

import io.realm.Realm;

import java.io.InputStream;
import java.util.ArrayList;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.app.BaseApp;
import utilities.misc.CommonMethods;

public class DialogFormSetup extends FullScreenDialog implements
        View.OnClickListener, ItemClickListener,
        ItemEditedListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Package-visible so DialogFormOptions.submit can reach the form data through
     * formSetup.formBuilder.
     */
    ActivityFormBuilder formBuilder;

    private GridView iconGrid;
    private ArrayAdapter<String> iconAdapter;
    /**
     * Icon folder names under the icons asset directory. The adapter holds this same list, so
     * loadIcons refills it in place instead of replacing it.
     */
    private final ArrayList<String> pathList = new ArrayList<>();
    /**
     * Index into pathList of the highlighted icon. next uses it to choose the form file.
     */
    public int iconSelected = 0;
    /**
     * The icon view that is currently highlighted, kept so the next tap can clear it.
     */
    public ImageView lastIcon = null;
    public String category = null;
    public String selectedIconFile = null;
    private View layout;

    /**
     * True when an existing form is being edited. It switches the title to edit and skips focusing
     * the name field.
     */
    public boolean isLoaded = false;

    private void fillIconGrid() {
        iconGrid = layout.findViewById(R.id.icon_grid);

        // The layout id 0 is never inflated by ArrayAdapter because getView is overridden and
        // inflates grid_item_icon itself.
        iconAdapter = new ArrayAdapter<String>(getNonNullActivity(),
                0, pathList) {
            @Override
            public View getView(final int position, View convertView,
                                ViewGroup parent) {

                if (convertView == null) {
                    convertView = LayoutInflater.from(
                            getNonNullActivity()).inflate(
                            R.layout.grid_item_icon, null);
                }

                // The bounds check keeps a stale position from reading past the list after a
                // filter shrinks it.
                if (position < pathList.size() && getNonNullActivity() != null) {
                    ImageView journalIcon = (ImageView) convertView
                            .findViewById(journald.com.techproductstrategy.www.R.id.grid_journal_icon);

                    final DisplayMetrics metrics = getNonNullActivity().getResources().getDisplayMetrics();
                    final String path = pathList.get(position);

                    // Picks an asset folder by screen density. For example, 160 dpi loads mdpi,
                    // while 240 and 320 dpi both load xhdpi. Anything above 320, such as 480 dpi,
                    // loads xxhdpi.
                    if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
                        Glide.with(getNonNullActivity()).load(Uri.parse("file:///android_asset/icons/" + path + "/icon/drawable-mdpi/icon.png")).into(journalIcon);
                    } else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
                        Glide.with(getNonNullActivity()).load(Uri.parse("file:///android_asset/icons/" + path + "/icon/drawable-xhdpi/icon.png")).into(journalIcon);
                    } else {
                        Glide.with(getNonNullActivity()).load(Uri.parse("file:///android_asset/icons/" + path + "/icon/drawable-xxhdpi/icon.png")).into(journalIcon);
                    }



                    // Recycled views are rebound here, so the selected state must be set both
                    // ways. Without the else branch a reused cell would keep an old highlight.
                    if (position == iconSelected) {
                        journalIcon.setSelected(true);
                        lastIcon = journalIcon;
                    } else {
                        journalIcon.setSelected(false);
                    }

                    // The tap clears the previous highlight and asks for a redraw, then records
                    // the new path, view and index. The redraw rebinds cells against the updated
                    // iconSelected.
                    convertView.setOnClickListener(v -> {
                        journalIcon.performClick();

                        if (lastIcon != null) {
                            lastIcon.setSelected(false);
                            notifyDataSetChanged();
                        }

                        journalIcon.setSelected(true);
                        selectedIconFile = path;
                        lastIcon = journalIcon;
                        iconSelected = position;
                    });
                }
                return convertView;
            }
        };
        iconGrid.setAdapter(iconAdapter);
    }

    @Override
    public void onClick(View view) {

        int i = view.getId();
        // Tapping the category row or the filter button reaches the same handlers as the toolbar
        // and popup menus.
        if (i == R.id.ll_form_category) {
            showCategoryEditor();
        } else if (i == R.id.ib_ico_filter) {
            showMenu(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        layout = inflater.inflate(R.layout.dialog_form_setup, container, false);
        EditText tfJrnlName = layout.findViewById(R.id.tf_form_name);

        // An explicitly set builder takes priority. Otherwise the builder is fetched from
        // ActivityFormBuilder's companion reference.
        if (formBuilder == null) {
            if (ActivityFormBuilder.Companion.getFormBuilder() != null) {
                formBuilder = ActivityFormBuilder.Companion.getFormBuilder().get();
            }
        }

        // Without a builder the bare layout is returned with no listeners, icons or values.
        if (formBuilder != null) {
            layout.findViewById(R.id.ll_form_category).setOnClickListener(this);

            if (!isLoaded) {
                tfJrnlName.requestFocus();
                showKeyboard(getNonNullActivity());
            }

            // The dialog cannot be dismissed by back or outside taps, so it is left through next
            // or the menu.
            setCancelable(false);
            load(tfJrnlName);
            // Restoring after load lets the saved category, icon file and loaded flag override the
            // builder's values.
            if (savedInstanceState != null) {
                loadCategory(savedInstanceState.getString("category"));
                selectedIconFile = savedInstanceState.getString("file");
                iconSelected = savedInstanceState.getInt("icon", iconSelected);
                isLoaded = savedInstanceState.getBoolean("loaded");
            }

            // Kiosk mode hides the category row, uses the kiosk icon list and forces photos to be
            // disabled.
            if (BaseApp.isKiosk) {
                layout.findViewById(R.id.ll_form_category).setVisibility(View.GONE);
                // loadIcons needs selectedIconFile, which is already set by load or the restore
                // step, so the matching icon is preselected. The restored icon index is replaced
                // by that match, or by 0 when nothing matches.
                loadIcons("icons_all_kiosk.json");
                isPhotosDisabled = true;
            } else {
                loadIcons("icons_all.json");
            }

            fillIconGrid();
            layout.findViewById(R.id.ib_ico_filter).setOnClickListener(this);
            legacy();
        }

        return layout;
    }

    private void legacy() {
        // Below Lollipop, the backgrounds of the text plate and backdrop are tinted through
        // DrawableCompat with theme colours.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View v = layout.findViewById(R.id.text_plate);
            Drawable drawable = v.getBackground();
            Drawable compatDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(compatDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.background_5));

            v = layout.findViewById(R.id.rl_backdrop);
            drawable = v.getBackground();
            compatDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(compatDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.background_3));
        }
    }

    /**
     * Places the cursor after the existing name. The option flags copied here are later passed to
     * the options dialog and written back in next.
     */
    private void load(EditText tfJrnlName) {
        String jrnlName = formBuilder.getFormName();
        if (jrnlName != null) {
            tfJrnlName.setText(jrnlName);
            tfJrnlName.setSelection(jrnlName.length());
        }
        selectedIconFile = formBuilder.getFormFile();

        loadCategory(formBuilder.getCategory());

        isLocationIncluded = formBuilder.getFormData().isLocationOn();
        isRatingBarIncluded = formBuilder.getFormData().isRatingIncluded();
        isTagsDisabled = formBuilder.getFormData().isTagsDisabled();
        isLocationDisabled = formBuilder.getFormData().isLocationDisabled();
        isPhotosDisabled = formBuilder.getFormData().isPhotoDisabled();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys match the ones read in onCreateView. A failure while writing them is only
        // printed.
        super.onSaveInstanceState(savedInstanceState);
        try {
            savedInstanceState.putString("category", category);
            savedInstanceState.putString("file", selectedIconFile);
            savedInstanceState.putInt("icon", iconSelected);
            savedInstanceState.putBoolean("loaded", isLoaded);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null category shows the set-category prompt with an open folder icon. A named category
     * shows its title with a closed folder icon.
     */
    private void loadCategory(String category) {
        this.category = category;

        if (category != null) {
            TextView lblJournalCat = layout.findViewById(R.id.lbl_category_title);
            lblJournalCat.setText(category);
            ImageView ivCat = layout.findViewById(R.id.iv_category);
            ivCat.setImageDrawable(ContextCompat.getDrawable(getNonNullActivity(), R.drawable.round_folder_18));
        } else {
            TextView lblJournalCat = layout.findViewById(R.id.lbl_category_title);
            lblJournalCat.setText(getResources().getString(R.string.set_category));
            ImageView ivCat = layout.findViewById(R.id.iv_category);
            ivCat.setImageDrawable(ContextCompat.getDrawable(getNonNullActivity(), R.drawable.round_folder_open_18));

        }
    }

    /**
     * Reads icon_lists/FILE from assets as UTF-8 JSON and takes the File string of each entry in
     * its Icons array.
     */
    private void loadIcons(final String FILE) {

        pathList.clear();
        // The index is reset before parsing, so a list without the current file falls back to the
        // first icon.
        iconSelected = 0;

        try {
            InputStream is = getNonNullActivity().getAssets().open("icon_lists/" + FILE);
            // available() sizes the buffer for the whole asset, and the stream is read once into
            // it.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");

            final JSONObject obj = new JSONObject(json);
            final JSONArray m_jArry = obj.getJSONArray("Icons");

            for (int i= 0 ; i< m_jArry.length(); i++) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);
                final String jsonFile = jo_inside.getString("File");
                pathList.add(jsonFile);

                // The index of the entry matching the current file becomes the selection. For
                // example, if the file sits third in the list, iconSelected becomes 2.
                if (jsonFile.equals(selectedIconFile)) {
                    iconSelected = i;
                }
            }
        } catch (Exception e) {
            // On a read or parse error the list keeps whatever entries were added before the
            // failure.
            e.printStackTrace();
        }
    }

    public void setFormBuilder(ActivityFormBuilder formBuilder) {
        this.formBuilder = formBuilder;
    }

    /**
     * Closes only when the name passes validateText. Otherwise the field shows the error and the
     * dialog stays open.
     */
    private void next() {

        EditText tfJrnlName = layout.findViewById(R.id.tf_form_name);
        String name = validateText(tfJrnlName);

        if (name != null) {
            hideKeyboard(getNonNullActivity());
            FormBuilderLoader.INSTANCE.loadFormName(formBuilder, name);

            formBuilder.getFormData().setRatingIncluded(isRatingBarIncluded);
            formBuilder.getFormData().setLocationOn(isLocationIncluded);
            formBuilder.getFormData().setTagsDisabled(isTagsDisabled);
            formBuilder.getFormData().setPhotoDisabled(isPhotosDisabled);
            formBuilder.getFormData().setLocationDisabled(isLocationDisabled);

            // Clamps a negative index to the first icon before it is used to read pathList.
            if (iconSelected < 0) {
                iconSelected = 0;
            }

            // The form file is taken from the current list position, so after a filter it is the
            // icon at that index in the filtered list.
            FormBuilderLoader.INSTANCE.loadFormFile(formBuilder, pathList.get(iconSelected));
            // Kiosk mode never stores a category, matching the hidden category row.
            if (!BaseApp.isKiosk) {
                FormBuilderLoader.INSTANCE.loadCategory(formBuilder, category);
            }

            // The builder is flagged as initialized before the dialog closes.
            formBuilder.setInitialized(true);
            finish();
        }
    }

    /**
     * Returns null when another stored CustomJournal already has the cleaned title. The one
     * exception is an edited form whose current name equals the cleaned text; that case is
     * accepted. For example, editing a form that is already named "Sleep" and leaving the name
     * unchanged passes.
     */
    private String validateText(EditText tf) {
        String modifiedText = CommonMethods.validateText(getNonNullActivity(), tf);
        boolean usedTitle = false;
        Realm realm = Realm.getDefaultInstance();
        try {
            CustomJournal journal = realm.where(CustomJournal.class)
                    .equalTo("title", modifiedText)
                    .findFirst();

            usedTitle = journal != null;

            // An edited form may keep its own name
            if (formBuilder.isEdited()) {
                if (formBuilder.getFormName() != null) {
                    if (formBuilder.getFormName().equals(modifiedText)) {
                        usedTitle = false;
                    }
                }
            }

            realm.close();
        } catch (Exception e) {
            // On an error, any open transaction is cancelled and the instance is closed. usedTitle
            // keeps whatever value it had reached, so a failed lookup does not block the name.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (!realm.isClosed()) {
                realm.close();
            }
            e.printStackTrace();
        }

        if (usedTitle) {
            tf.setError(getNonNullActivity().getString(R.string.already_exists_journal));
            return null;
        } else {
            return modifiedText;
        }
    }

    @Override
    public int getTitleID() {
        // The title follows isLoaded, which may have just been restored from the bundle.
        if (isLoaded) {
            return R.string.edit;
        } else {
            return R.string.add_form;
        }
    }

    @Override
    public int getMenuID() {
        // Long "next" labels get the icon-only menu
        String nextString = getString(R.string.next);
        // For example, a four-character label keeps the text menu, while a nine-character
        // translation switches to the icon menu.
        if (nextString.length() >= 6) {
            return R.menu.menu_form_setup_icon;
        } else {
            return R.menu.menu_form_setup;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Items handled here return true. Any other item goes to the superclass.
        if (id == R.id.action_next_step) {
            next();
            return true;
        } else if (id == R.id.action_categorize) {
            showCategoryEditor();
            return true;
        } else if (id == R.id.action_form_opts) {
            showFormOptionsDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void dataDeleted(String categoryTitle) {

        // Clears the label only when the deleted category is the one currently chosen.
        if (category != null) {
            if (category.equals(categoryTitle)) {
                loadCategory(null);
            }
        }
    }

    @Override
    public void itemClicked(String itemTitle) {

        // Called by the category editor when a category is picked. It sets the label and builds a
        // confirmation snackbar.
        category = itemTitle;
        loadCategory(itemTitle);

        Snackbar mySnackbar = Snackbar.make(
                getNonNullActivity().findViewById(android.R.id.content),
                getResources().getString(R.string.notify_set,
                        getResources().getString(R.string.object_category)),
                Snackbar.LENGTH_SHORT);

        CommonMethods.applyFontToSnackbar(getNonNullActivity(), mySnackbar);
    }

    @Override
    public void dataEdited(String oldCategory, String newCategory) {
        // A rename of the chosen category carries over to its new title.
        if (category != null) {
            if (category.equals(oldCategory)) {
                loadCategory(newCategory);
            }
        }
    }

    private void showCategoryEditor() {

        // The editor opens in select mode with this dialog listening for both clicks and edits. It
        // is added over the content view and placed on the back stack, so back returns here.
        final DialogCategoryEditor dialog = new DialogCategoryEditor();

        dialog.setClickableListItems();

        dialog.setItemEditedListener(this);

        dialog.isSelectScreen = true;
        dialog.setItemClicked(this);

        getNonNullFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(android.R.id.content, dialog).addToBackStack(getString(R.string.set_category))
                .commit();
        // Clears any name error from an earlier failed next.
        final EditText tfJrnlName = layout.findViewById(R.id.tf_form_name);
        tfJrnlName.setError(null);
    }

    /**
     * Defaults are rating off and location included. load overwrites them, and DialogFormOptions
     * writes them back through its formSetup reference.
     */
    boolean isRatingBarIncluded = false;
    boolean isLocationIncluded = true;
    boolean isPhotosDisabled, isTagsDisabled, isLocationDisabled;

    private void showFormOptionsDialog() {

        final DialogFormOptions options = new DialogFormOptions();

        // The argument order follows preload's signature: rating, location on, location disabled,
        // photos disabled, tags disabled.
        options.preload(isRatingBarIncluded, isLocationIncluded, isLocationDisabled, isPhotosDisabled, isTagsDisabled);
        // Setting formSetup makes the options dialog write into these fields instead of an
        // activity.
        options.formSetup = this;

        getNonNullFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(android.R.id.content, options).addToBackStack(getString(R.string.options))
                .commit();
        final EditText tfJrnlName = layout.findViewById(R.id.tf_form_name);
        tfJrnlName.setError(null);
    }

    private void showMenu(View anchor) {

        PopupMenu popup = new PopupMenu(getNonNullActivity(), anchor);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.popup_menu_icon_filters);

        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        int i = menuItem.getItemId();

        String title = menuItem.getTitle().toString();

        // Each filter item swaps pathList for a different asset list. The all item in kiosk mode
        // again uses the kiosk list and disables photos.
        if (i == R.id.ico_filter_all) {
            if (BaseApp.isKiosk) {
                loadIcons("icons_all_kiosk.json");
                isPhotosDisabled = true;
            } else {
                loadIcons("icons_all.json");
            }
        } else if (i == R.id.ico_filter_nature) {
            loadIcons("icons_nature.json");
        } else if (i == R.id.ico_filter_sport) {
            loadIcons("icons_recreation.json");
        } else if (i == R.id.ico_filter_hobby) {
            loadIcons("icons_hobbies.json");
        } else if (i == R.id.ico_filter_wellness) {
            loadIcons("icons_health.json");
        } else if (i == R.id.ico_filter_business) {
            loadIcons("icons_productivity.json");
        }

        // The all filter shows the pick-icon prompt as its label, while the other filters show
        // their own titles.
        if (title.equals(getString(R.string.ico_all))) {
            title = getString(R.string.pick_icon);
        }

        final TextView lblIcoTitle = layout.findViewById(R.id.lbl_ico_title);
        lblIcoTitle.setText(title);

        // The adapter is told its data changed and then invalidated, and the grid scrolls back to
        // the top.
        iconAdapter.notifyDataSetChanged();
        iconAdapter.notifyDataSetInvalidated();
        iconGrid.smoothScrollToPosition(0);

        Snackbar mySnackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), getResources().getString(R.string.icon_filtered), Snackbar.LENGTH_SHORT);
        CommonMethods.applyFontToSnackbar(getNonNullActivity(), mySnackbar);

        // Returns false after handling every item.
        return false;
    }
}
