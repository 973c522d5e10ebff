/*
 * Full-screen dialog that lists forms and lets the user stage changes: visibility marks, category
 * choices and deletions. Those changes are written to Realm and shared preferences only when the
 * finish action is pressed, while duplication is written to Realm at once. The list comes from
 * setFormData outside kiosk mode (together with setFormSelector) or from Realm in kiosk mode, and
 * setupList builds an adapter whose rows read listForms by position. The finish action leads
 * through checkForWarnings to either the deletionWarning prompt or save directly. save writes
 * visibility and categories, then deleteForms removes marked forms and keeps unmanaged copies so
 * the snackbar's undo action can reinsert them through undoDeletes. Category picks, renames and
 * deletions come back from DialogCategoryEditor through itemClicked, dataEdited and dataDeleted.
 */
package dialogs.editors;

import activities.ActivityFormBuilder;
import activities.ActivityFormSelector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import data.DataFormItem;

import database.CustomJournal;
import database.JournalCategory;
import database.LogEntry;

import dialogs.FullScreenDialog;

import fragments.FragmentEntryList;

import interfaces.listeners.item_listeners.ItemClickListener;
import interfaces.listeners.item_listeners.ItemEditedListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.app.BaseApp;
import utilities.io.ImportFormConfig;
import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

import views.ShowcaseView;

/**
 * Creates dialog so users can manage their forms within app
 */
public class DialogFormEditor extends FullScreenDialog implements PopupMenu.OnMenuItemClickListener, ItemClickListener, ItemEditedListener {

    /**
     * Screen that opened the dialog outside kiosk mode; when set it is refreshed after saves,
     * duplicates, category edits and undo, and outside kiosk mode setup finishes the dialog at
     * once if it is null.
     */
    private ActivityFormSelector formSelector;
    /**
     * These references, with formTitleRef below, describe the last row whose options icon,
     * category box or category icon was tapped; itemClicked and the popup menu act on that single
     * row, so the most recent tap always wins.
     */
    private TextView tvCategoryTitleRef;
    private ImageView categoryIconRef;
    private String formTitleRef;
    /**
     * Root layout inflated in onCreateView; setupList and legacy find the list and help views
     * through it, so both must run after inflation.
     */
    private View view;

    /**
     * Category names loaded by getCategories; getView shows a form's stored category as set only
     * when its name appears here.
     */
    private final ArrayList<String> categories = new ArrayList<>();
    /**
     * Titles marked by the row delete toggle; a second tap unmarks. Nothing is removed until save
     * calls deleteForms, and the list is not cleared afterwards, so save still reads it to choose
     * the snackbar text.
     */
    private final ArrayList<String> deletedForms = new ArrayList<>();
    /**
     * Titles whose category was picked in this session, each held once; save writes a new category
     * ID to Realm only for these titles.
     */
    private final ArrayList<String> categoryChanged = new ArrayList<>();
    /**
     * Titles whose visibility icon is active. setupList seeds it with forms whose getVisible is
     * false, the row toggle adds or removes titles, and save stores this set under the "BlackList"
     * preference and marks those items visible.
     */
    private final ArrayList<String> formDatas = new ArrayList<>();
    /**
     * Pending category name per form title; it overrides the stored category in getView and is
     * read by save to find the ID to write.
     */
    private final HashMap<String, String> titlesToCategories = new HashMap<>();
    /**
     * Category name to Realm ID, filled as categories are picked and kept in step with renames and
     * deletions; a name with no stored category maps to the empty string returned by
     * getCategoryID.
     */
    private final HashMap<String, String> categoriesToIds = new HashMap<>();

    /**
     * Unmanaged copies from the latest deleteForms call, handed to undoDeletes by the snackbar
     * action; the entries list stays empty when entries were not deleted.
     */
    private final ArrayList<CustomJournal> deletedRealmForms = new ArrayList<>();
    private final ArrayList<LogEntry> deletedRealmEntries = new ArrayList<>();

    /**
     * Rows shown by the adapter, read by index in getView; replaced by setFormData or loadFormData
     * and re-created by sortAlphabetically.
     */
    private ArrayList<DataFormItem> listForms = new ArrayList<>();
    /**
     * Entry list refreshed after save when a caller has assigned it.
     */
    public FragmentEntryList entryList;

    /**
     * Built in setupList; its own string list only sets the row count, since getView takes every
     * title and category from listForms.
     */
    private ArrayAdapter<String> adapter;

    /**
     * Assigns current form being categorized a category
     * @param title form to change category of
     * @param category category to assign to form
     * @param tvCategory view to update with category name
     * @param ivCategoryIcon view to update with category icon
     */
    private void changeCategory(String title, String category, TextView tvCategory, ImageView ivCategoryIcon) {

        // Set title and category in hashmap
        if (title != null && category != null) {
            // Keeps each title once, so picking a category twice for the same form still leaves a
            // single entry for save to process.
            if (!categoryChanged.contains(title)) {
                categoryChanged.add(title);
            }
            // Name and ID are recorded together because save resolves title to name through
            // titlesToCategories and name to ID through categoriesToIds; a name with no stored
            // category gets the empty ID.
            titlesToCategories.put(title, category);
            categoriesToIds.put(category,getCategoryID(category));
        }

        // View updates are independent of the map update, so null views skip only the display
        // change; a null title or category skips the recording instead.
        if (tvCategory != null) {
            tvCategory.setText(category);
        }

        if (ivCategoryIcon != null) {
            // Any chosen category gets the filled folder icon, matching what getView shows for
            // rows with a category.
            ivCategoryIcon.setImageDrawable(ContextCompat.getDrawable(getNonNullActivity(), R.drawable.round_folder_24));
        }
    }

    /**
     * Checks for prompts and deletes if none needed
     */
    private void checkForWarnings() {

        // Check if any forms marked for deletion
        int deleteListLength = deletedForms.size();
        // One or more marked forms require confirmation first, where a checkbox decides whether
        // entries go too; the first title is used only by the single-form wording.
        if (deleteListLength > 0) {
            deletionWarning(deleteListLength, deletedForms.get(0));
        }
        else {
            // Nothing marked, so save runs straight away; the true flag has no effect because
            // deleteForms returns early on an empty deletedForms.
            save(true);
        }
    }

    /**
     * Deletes form and associated journals from Realm database
     * @param deleteEntries if all (true) or none (false) of entries should be deleted
     */
    private void deleteForms(boolean deleteEntries) {
        // Default Realm instance opened for this call and closed on each exit path below.
        Realm realm = Realm.getDefaultInstance();
        // Undo buffers are emptied first so they only ever hold this call's deletions.
        deletedRealmEntries.clear();
        deletedRealmForms.clear();

        try {
            realm.beginTransaction();
            // With nothing marked the empty transaction is committed and the realm closed before
            // returning, leaving both undo buffers empty.
            if (deletedForms.isEmpty()) {
                realm.commitTransaction();
                realm.close();
                return;
            }
            String entryTitle;
            // All marked forms are removed inside one transaction, so an exception cancels every
            // Realm change made by this loop.
            for (int position = 0; position < deletedForms.size(); position++) {
                entryTitle = deletedForms.get(position);
                // An entry belongs to a form when its "type" field equals the form's title.
                RealmResults<LogEntry> entries = realm.where(LogEntry.class).equalTo("type", entryTitle).findAll();
                for (LogEntry e : entries) {
                    // Unmanaged copies are taken before anything is deleted, so undoDeletes can
                    // reinsert them later. Entries are copied only when deleteEntries is true.
                    if (deleteEntries)
                        deletedRealmEntries.add(realm.copyFromRealm(e));
                }
                // The query is run again for the delete after copies were taken; with
                // deleteEntries false the entries stay in Realm, still carrying the removed form's
                // title in "type".
                if (deleteEntries)
                    realm.where(LogEntry.class).equalTo("type", entryTitle).findAll().deleteAllFromRealm();
                // Found by title and copied before deleteFromRealm, since a managed object can no
                // longer be read once it is deleted.
                CustomJournal customJournal = realm.where(CustomJournal.class).equalTo("title", entryTitle).findFirst();
                deletedRealmForms.add(realm.copyFromRealm(customJournal));
                customJournal.deleteFromRealm();
                // Preference cleanup is applied form by form here and is separate from the Realm
                // transaction, so cancelTransaction below does not reverse it.
                deleteFromPrefs(entryTitle);

            }
            realm.commitTransaction();
            realm.close();
        } catch (Exception e) {
            // On failure the open transaction is cancelled; the undo buffers can still hold copies
            // taken before the failure.
            e.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            if (!realm.isClosed())
                realm.close();
        }
    }

    /**
     * Removes deleted form's data from shared preferences
     * @param formDeleted title of form being deleted
     */
    private void deleteFromPrefs(String formDeleted) {
        // The three kiosk form slots are read with the empty string as the default for unset keys.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        SharedPreferences.Editor sPEdit = prefs.edit();
        String kioskEntryForm = prefs.getString("kiosk_form", "");
        String kioskEntryForm2 = prefs.getString("kiosk_form_2", "");
        String kioskEntryForm3 = prefs.getString("kiosk_form_3", "");

        // Remove from stored list of hidden forms
        Set<String> visibleForms = prefs.getStringSet("BlackList", null);
        // getStringSet returns the null default when "BlackList" was never written, leaving
        // nothing to remove.
        if (visibleForms != null) {
           // SharedPreferences sets must not be modified in place, so the title is removed from a
           // fresh copy that is written back.
           visibleForms = new HashSet<>(visibleForms);
           visibleForms.remove(formDeleted);
           sPEdit.putStringSet("BlackList", visibleForms);
        }

        // Only removes if selected in preferences
        if (kioskEntryForm != null && kioskEntryForm.equals(formDeleted)) {
            // Each kiosk slot is cleared only when it held the deleted title; slots holding other
            // forms stay as they are.
            sPEdit.remove("kiosk_form");
        }
        if (kioskEntryForm2 != null && kioskEntryForm2.equals(formDeleted)) {
            sPEdit.remove("kiosk_form_2");
        }
        if (kioskEntryForm3 != null && kioskEntryForm3.equals(formDeleted)) {
            sPEdit.remove("kiosk_form_3");
        }

        // Reminder cleanup is delegated to BaseApp.removeReminder, given the preferences rather
        // than this editor, and only when the reminder_forms set holds at least one title.
        Set<String> reminderEntry = prefs.getStringSet("reminder_forms", Collections.<String>emptySet());
        if (reminderEntry != null && new ArrayList<>(reminderEntry).size() > 0) {
            BaseApp.removeReminder(prefs, formDeleted);
        }
        // apply writes asynchronously, once per deleted form.
        sPEdit.apply();
    }

    /**
     * Prompts user with information before deleting forms
     * @param deleteListLength amount of forms user trying to delete
     * @param journalToDelete [Default] title of form to delete
     */
    private void deletionWarning(int deleteListLength, String journalToDelete) {

        final String msg;
        // One form is named in the message; several give a count, e.g. three marked forms pass the
        // string "3".
        if (deleteListLength == 1) {
            //If one journal and entries
            msg = getNonNullActivity().getResources().getString(R.string.delete_single_p1, journalToDelete);
        } else {
            //If multiple then tell user how many are being deleted
            msg = getNonNullActivity().getResources().getString(R.string.delete_journals_warning, String.valueOf(deleteListLength));
        }

        //get inflater and build custom dialog
        LayoutInflater li = getNonNullActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog attaches the view itself.
        View promptsView = li.inflate(R.layout.dialog_prompt_choice, null);
        final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme)
                .setCustomTitle(CommonMethods.createDialogTitle(getNonNullActivity(), getString(R.string.delete)))
                .setCancelable(true).setView(promptsView).create();

        // The dialog is shown before its views are configured; the inflated views are already in
        // place, so the texts and listeners set below still apply.
        alertDialog.show();

        // This checkbox becomes the deleteEntries flag for save: checked removes the forms'
        // entries as well, unchecked keeps them.
        final CheckBox deleteEntries = promptsView.findViewById(R.id.cb_prompt);
        deleteEntries.setVisibility(View.VISIBLE);
        deleteEntries.setTypeface(CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_semibold));
        deleteEntries.setText(getResources().getString(R.string.delete_entries_forms));

        final TextView txtMessage = promptsView.findViewById(R.id.lbl_prompt);
        txtMessage.setText(msg);

        Button btnPositive = promptsView.findViewById(R.id.btn_prompt_positive);
        // Confirming runs the whole save, including visibility and category changes, before
        // dismissing the prompt.
        btnPositive.setOnClickListener(view -> {
            save(deleteEntries.isChecked());
            alertDialog.dismiss();
        });
        btnPositive.setText(getString(R.string.delete));
        CommonMethods.legacyButton(btnPositive, getNonNullActivity());

        Button btnCancel = promptsView.findViewById(R.id.btn_prompt_negative);
        btnCancel.setText(getString(R.string.cancel));
        // Cancelling only closes the prompt; forms stay marked and nothing is saved.
        btnCancel.setOnClickListener(view -> alertDialog.dismiss());

    }

    /**
     * Duplicates a form
     * @param item title of form to duplicate
     */
    private void duplicateForm(String item) {
        // Default Realm instance, closed on both the success and the failure path.
        Realm realm = Realm.getDefaultInstance();

        try {
            // Unmanaged copy of the form found by title, so its ID and title can change without
            // touching the stored original.
            CustomJournal cj = realm.copyFromRealm(realm.where(CustomJournal.class).equalTo("title", item).findFirst());
            // A random UUID replaces the copied ID so the two forms no longer share one.
            String uniqueID = UUID.randomUUID().toString();
            String newTitle;
            cj.setId(uniqueID);

            newTitle = ImportFormConfig.rename(realm, item, true);

            cj.setTitle(newTitle);

            // Only the insert needs a transaction; the reads above run outside one.
            realm.beginTransaction();
            realm.copyToRealm(cj);
            realm.commitTransaction();

            CommonMethods.applyFontToSnackbar(getNonNullActivity(),
                    Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                    getResources().getString(R.string.form_duplicated), Snackbar.LENGTH_SHORT));

            // The pending category of the original is a fallback, replaced by the row's stored
            // category when the original is found in listForms.
            String category = titlesToCategories.get(item);
            int position = 0;
            boolean visibility = true;
            // Find position of item to append directly after
            for (int i = 0; i < listForms.size(); i++) {
                // The loop does not stop at a match, so with repeated titles the last matching row
                // supplies position, category and visibility.
                if (listForms.get(i).getTitle().equals(item)) {
                    category = listForms.get(i).getCategory();
                    position = i;
                    visibility = listForms.get(i).getVisible();
                }
            }
            // Append to directly after item being copied
            int newPos = position;
            // On a non-empty list position is always below size, so the copy goes right after the
            // original (index 1 if the title was not found); on an empty list it goes at 0.
            if (position < listForms.size()) {
                newPos = position + 1;
            }
            listForms.add(newPos, new DataFormItem(newTitle, category, visibility));
            // This grows the adapter's row count by one; the row's content still comes from
            // listForms.
            adapter.add(newTitle);
            // Sorting moves the copy to its alphabetical place, so the index chosen above only
            // orders it among titles equal ignoring case.
            sortAlphabetically();

            // Update form selector data
            if (formSelector != null) {
                formSelector.updateData();
            }
            // Rows are redrawn from the re-sorted listForms.
            adapter.notifyDataSetChanged();

            realm.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            if (!realm.isClosed())
                realm.close();
        }
    }

    /**
     * Opens activity to edit a form
     * @param activity activity to start the editor from
     * @param title name of the form
     * @param formCreated if the editor should return to the entry
     */
    public static void editForm(Activity activity, final String title, final boolean formCreated) {
        // A null activity makes the call do nothing.
        if (activity != null) {
            Intent intent = new Intent(activity.getApplicationContext(), ActivityFormBuilder.class);
            Bundle extras = new Bundle();
            extras.putString("title", title);
            // "loaded" is always true from here; "return_to_entry" carries formCreated, and
            // "title" names the form the builder opens.
            extras.putBoolean("loaded", true);
            extras.putBoolean("return_to_entry", formCreated);
            intent.putExtras(extras);
            activity.startActivity(intent);
        }
    }

    /**
     * Set categories list to categories contained in database
     */
    private void getCategories() {
        // Cleared first so repeated calls rebuild the list rather than append duplicates.
        categories.clear();
        // Copy categories from Realm
        Realm realm = Realm.getDefaultInstance();
        try {
            // Each stored category contributes its name, in the order Realm returns them.
            RealmResults<JournalCategory> realmCategories = realm.where(JournalCategory.class).findAll();
            for (JournalCategory jc : realmCategories) {
                categories.add(jc.getCategory());
            }
            realm.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (!realm.isClosed())
                realm.close();
        }
    }

    /**
     * Returns ID of category
     * @param category category to get ID of
     * @return ID of category, or empty if not saved in Realm
     */
    private String getCategoryID(String category) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // findFirst yields null for an unknown name, and the NullPointerException from getId
            // is caught below, so the method falls through to the empty-string result.
            String jc = realm.where(JournalCategory.class).equalTo("category", category).findFirst().getId();
            realm.close();
            return jc;
        } catch (Exception e) {
            e.printStackTrace();
            if (!realm.isClosed())
                realm.close();
        }
        return "";
    }

    /**
     * Tints list divider on older Android versions
     */
    private void legacy() {
        // The divider tint is applied only below API 21.
        if (Build.VERSION.SDK_INT < 21) {
            ListView lv = view.findViewById(R.id.manager_list);
            Drawable d = lv.getDivider();
            if (d != null) {
                Drawable tintedDivider = DrawableCompat.wrap(d);
                DrawableCompat.setTint(tintedDivider, CommonMethods.getColor(getNonNullActivity(), R.attr.icon_tint));
            }
        }
    }

    /**
     * Changes color of icons if clicked or not
     * @param iv view to change color of
     * @param active current click state
     */
    private void legacyClick(ImageView iv, boolean active) {
        if (Build.VERSION.SDK_INT < 21) {
            // mutate gives this view its own drawable state, so the tint and alpha do not spread
            // to other views showing the same drawable.
            Drawable clickable = iv.getDrawable().mutate();
            if (!active) {
                Drawable tintedDivider = DrawableCompat.wrap(clickable);
                DrawableCompat.setTint(tintedDivider, CommonMethods.getColor(getNonNullActivity(), R.attr.icon_tint));
                // Reduced alpha marks the inactive state; the active branch only sets the accent
                // tint.
                clickable.setAlpha(138);
            }
            else {
                Drawable tintedDivider = DrawableCompat.wrap(clickable);
                DrawableCompat.setTint(tintedDivider, CommonMethods.getColor(getNonNullActivity(), R.attr.colorAccent));
            }
        }
    }

    /**
     * Changes ripple color on lower API
     * @param iv view whose background is tinted
     */
    private void legacyItem(ImageView iv) {
        if (Build.VERSION.SDK_INT < 21) {
            // Below API 21 only, the background of the category icon gets the accent tint.
            Drawable clickable = iv.getBackground();
            Drawable tintedDivider = DrawableCompat.wrap(clickable);
            DrawableCompat.setTint(tintedDivider, CommonMethods.getColor(getNonNullActivity(), R.attr.colorAccent));
        }
    }

    /**
     * Copies forms and their categories from database
     */
    private void loadFormData() {
        Realm realm = Realm.getDefaultInstance();
        try {
            // Each stored form becomes a row marked visible, with its stored category ID resolved
            // to a category name.
            RealmResults<CustomJournal> repo = realm.where(CustomJournal.class).findAll();
            // The field is replaced rather than cleared, so a list passed earlier through
            // setFormData is left untouched.
            listForms = new ArrayList<>();

            for (CustomJournal cj : repo) {
                JournalCategory jc = realm.where(JournalCategory.class).equalTo("id", cj.getCategory()).findFirst();
                if (jc != null) {
                    listForms.add(new DataFormItem(cj.getTitle(), jc.getCategory(), true));
                }
                else {
                    // A form whose category ID matches no category gets the empty name, which
                    // getView shows as no category unless a pending choice exists.
                    listForms.add(new DataFormItem(cj.getTitle(), "", true));
                }

            }
            realm.close();

        } catch (Exception e) {
            // Failures close the realm without logging, and listForms keeps whatever rows were
            // added before the failure.
            if (!realm.isClosed())
                realm.close();
        }

    }

    /**
     * Saves changes to form to journal collection in the Realm database
     * @param deleteEntries if entries attached to deleted forms should be deleted
     */
    private void save(boolean deleteEntries) {

        // Steps run in a fixed order: visibility and categories are written, then deletions, then
        // the screens are refreshed, the dialog finished and the snackbar shown; an exception
        // outside the per-form category writes skips the remaining steps.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
            SharedPreferences.Editor ed = prefs.edit();
            Set<String> list = new HashSet<>();
            // Each row's visibility follows formDatas: a listed title joins the stored set and is
            // marked visible, any other title is marked not visible.
            for (int i = 0; i < listForms.size(); i++) {
                if (formDatas.contains(listForms.get(i).getTitle())) {
                    list.add(listForms.get(i).getTitle());
                    listForms.get(i).setVisible(true);
                } else {
                    listForms.get(i).setVisible(false);
                }

                // Only rows whose category was picked in this session are written, each in its own
                // transaction, so one failing form does not undo the others.
                if (categoryChanged.contains(listForms.get(i).getTitle())) {
                    // Save journal category as key
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        realm.beginTransaction();
                        CustomJournal customJournal = realm.where(CustomJournal.class).equalTo("title", listForms.get(i).getTitle()).findFirst();
                        // Title resolves to the pending name and the name to an ID, e.g. form
                        // "Run" picked as "Health" with ID "h1" stores "h1"; if dataDeleted
                        // dropped the title's pending name, titleKey is null here.
                        String titleKey = titlesToCategories.get(customJournal.getTitle());
                        customJournal.setCategory(categoriesToIds.get(titleKey));
                        realm.commitTransaction();
                        // The row keeps the category name while Realm stores the ID.
                        listForms.get(i).setCategory(titleKey);
                        realm.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (realm.isInTransaction())
                            realm.cancelTransaction();
                        if (!realm.isClosed())
                            realm.close();
                    }
                }
            }
            // The stored set is replaced as a whole, and commit writes it synchronously before the
            // deletions run.
            ed.putStringSet("BlackList", list);
            ed.commit();

            // Deletions run after the category writes, so a form both recategorised and marked for
            // deletion is updated and then removed.
            deleteForms(deleteEntries);
            // Update list of forms in adapter
            if (formSelector != null)
                formSelector.loadList();
            // Update list of entries
            if (entryList != null)
                entryList.updateEntryList(false);

            // The dialog is finished before the snackbar, which is shown on views of the hosting
            // activity.
            finish();

            String notification;
            if (!deletedForms.isEmpty()) {
                // The noun is plural for more than one deleted form and singular for exactly one.
                if (deletedForms.size() > 1) {
                    notification = getString(R.string.object_forms);
                }
                else {
                    notification = getString(R.string.form);
                }
                // Kiosk mode shows the message in snackbar_view with no undo action; outside kiosk
                // mode the snackbar offers undo.
                if (BaseApp.isKiosk) {
                    CommonMethods.applyFontToSnackbar(getNonNullActivity(),
                            Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                                    getString(R.string.notify_deleted, notification), Snackbar.LENGTH_LONG));
                }
                else {
                    // Undo hands the buffers filled by deleteForms to undoDeletes, which restores
                    // Realm objects only; preference entries removed by deleteFromPrefs stay
                    // removed.
                    CommonMethods.applyFontToSnackbarAddAction(getNonNullActivity(),
                            Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                                    getString(R.string.notify_deleted, notification), Snackbar.LENGTH_LONG),
                            v -> undoDeletes(formSelector, android.R.id.content, deletedRealmEntries, deletedRealmForms), true);
                }
            }
            else {
                if (BaseApp.isKiosk) {
                    CommonMethods.applyFontToSnackbar(getNonNullActivity(),
                            Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                            getString(R.string.notify_saved, getString(R.string.object_forms)), Snackbar.LENGTH_SHORT));
                }
                else {
                    CommonMethods.applyFontToSnackbar(getNonNullActivity(),
                        Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                            getString(R.string.notify_saved, getString(R.string.object_forms)), Snackbar.LENGTH_SHORT));
                }
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public void setFormSelector(ActivityFormSelector formSelector) {
        this.formSelector = formSelector;
    }

    /**
     * Prepares forms to be available
     */
    private void setup() {
        // Kiosk mode loads forms from Realm itself; outside it the list must already have come
        // through setFormData and a selector must be set, otherwise the dialog finishes
        // immediately.
        if (BaseApp.isKiosk) {
            loadFormData();
            sortAlphabetically();
            setupList();
            // Show tip to user on how to navigate around the app
            ShowcaseView.showcaseSquare(getNonNullActivity(),
                    R.id.jm_shell, getNonNullActivity().getString(R.string.showcase_jm_msg_1),
                    getNonNullActivity().getString(R.string.showcase_jm_id_1), false, 500, null, false, true);
        }
        else if (formSelector != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
            SharedPreferences.Editor ed = prefs.edit();
            // Written each time the editor opens outside kiosk mode.
            ed.putBoolean("forms_edited", true);
            ed.apply();

            // Sorts the list passed through setFormData in place, then swaps the field for a copy.
            sortAlphabetically();

            setupList();

            // Show tip to user on how to navigate around the app
            ShowcaseView.showcaseSquare(getNonNullActivity(),
                    R.id.jm_shell, getNonNullActivity().getString(R.string.showcase_jm_msg_1),
                    getNonNullActivity().getString(R.string.showcase_jm_id_1), false, 500, null, false, true);
        } else {
            finish();
        }
    }

    /**
     * Shows edit option and hides visibility toggle if user in Kiosk mode
     * @param convertView view to change options on
     */
    private void setupKiosk(View convertView) {
        if (BaseApp.isKiosk) {
            // Kiosk rows swap the visibility toggle for an edit button.
            convertView.findViewById(R.id.action_edit).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.manager_visible).setVisibility(View.GONE);
        }
    }

    /**
     * Creates list of forms available for entry
     */
    @SuppressLint({"SetTextI18n", "InflateParams"})
    private void setupList() {
        // Title snapshot that only sizes the adapter; later changes to listForms are not copied
        // into it.
        final ArrayList<String> mFormItems = new ArrayList<>();
        for (int i = 0; i < listForms.size(); i++) {
            mFormItems.add(listForms.get(i).getTitle());
        }

        // Rebuilt on every call, so toggles made before a rebuild give way to the items' current
        // visibility flags.
        formDatas.clear();
        // Adds forms not marked visible to list of selected forms
        for (int i = 0; i < listForms.size(); i++) {
            if (!listForms.get(i).getVisible()) {
                formDatas.add(listForms.get(i).getTitle());
            }
        }

        adapter = new ArrayAdapter<String>(
                getNonNullActivity().getApplicationContext(),
                R.layout.list_item_form_manager,
                mFormItems) {
            @NonNull
            @Override
            public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                // Recycled rows are reused, and every text, icon and listener below is set again
                // so no state carries over from another form.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getNonNullActivity()).inflate(R.layout.list_item_form_manager, null);
                }
                setupKiosk(convertView);
                TextView lblFormItemName = convertView.findViewById(R.id.journal_name);
                // Content is read from listForms by position, not from the adapter's own list.
                final String itemName = listForms.get(position).getTitle();
                lblFormItemName.setText(itemName);
                TextView tvCategory = convertView.findViewById(R.id.category_name);
                final String categoryName = listForms.get(position).getCategory();
                final ImageView ivCategory = convertView.findViewById(R.id.category_icon);
                // hasCategory checks the stored name against the names from getCategories, while
                // categoryKeyValue tells whether a category was picked in this session.
                final boolean hasCategory = categories.contains(categoryName);
                boolean categoryKeyValue = titlesToCategories.containsKey(itemName);
                final View ivOptions = convertView.findViewById(R.id.manager_options);
                final ImageView ivVisible = convertView.findViewById(R.id.manager_visible);
                final ImageView ivOpen = convertView.findViewById(R.id.action_edit);
                final ImageView ivDelete = convertView.findViewById(R.id.manager_delete);

                // Either show no category if not created, no category yet or otherwise category of form
                if (hasCategory) {
                    tvCategory.setText(listForms.get(position).getCategory());
                    ivCategory.setImageDrawable(ContextCompat.getDrawable(getNonNullActivity(), R.drawable.round_folder_24));
                }
                else if (!categoryKeyValue) {
                    tvCategory.setText(R.string.no_category);
                    ivCategory.setImageDrawable(ContextCompat.getDrawable(getNonNullActivity(), R.drawable.round_folder_open_24));
                }
                else {
                    // A pending choice without a known stored name; the text is filled by the
                    // check below.
                    ivCategory.setImageDrawable(ContextCompat.getDrawable(getNonNullActivity(), R.drawable.round_folder_24));
                }
                // A pending choice always wins: a form stored as "Work" but picked as "Home" first
                // gets "Work", then this line replaces it with "Home".
                if (categoryKeyValue) {
                    tvCategory.setText(titlesToCategories.get(itemName));
                }

                // Show menu if options item clicked
                ivOptions.setOnClickListener(view -> {
                    // Row references are stored before the popup opens, so the chosen menu action
                    // applies to this row.
                    tvCategoryTitleRef = tvCategory;
                    formTitleRef = itemName;
                    categoryIconRef = ivCategory;
                    showMenu(view);
                });

                // Change visibility icon and color if clicked on
                if (formDatas.contains(listForms.get(position).getTitle())) {
                    // Active icon when the title is in formDatas, inactive otherwise; legacyClick
                    // repeats the state as a tint below API 21.
                    ivVisible.setImageDrawable(ResourcesCompat.getDrawable(getNonNullActivity().getResources(),
                            R.drawable.tinted_visible, getNonNullActivity().getTheme()));
                    legacyClick(ivVisible, true);
                    if (!formDatas.contains(listForms.get(position).getTitle()))
                        formDatas.add(listForms.get(position).getTitle());
                } else {
                    ivVisible.setImageDrawable(ResourcesCompat.getDrawable(getNonNullActivity().getResources(),
                            R.drawable.tinted_visible_inactive, getNonNullActivity().getTheme()));
                    legacyClick(ivVisible, false);
                }
                ivVisible.setOnClickListener(view -> {
                    // Each tap flips membership, so save sees only the final state of the row
                    // after any number of taps.
                    if (formDatas.contains(listForms.get(position).getTitle())) {
                        formDatas.remove(listForms.get(position).getTitle());
                        ivVisible.setImageDrawable(ResourcesCompat.getDrawable(getNonNullActivity().getResources(),
                                R.drawable.tinted_visible_inactive, getNonNullActivity().getTheme()));
                        legacyClick(ivVisible, false);
                    } else {
                        formDatas.add(listForms.get(position).getTitle());
                        ivVisible.setImageDrawable(ResourcesCompat.getDrawable(getNonNullActivity().getResources(),
                                R.drawable.tinted_visible, getNonNullActivity().getTheme()));
                        legacyClick(ivVisible, true);
                    }
                });

                // Open form for editing
                ivOpen.setOnClickListener(view -> editForm(getNonNullActivity(), itemName, false));

                // Change delete icon and color if clicked on
                if (deletedForms.contains(itemName)) {
                    // The icon is set from the current mark, because a recycled row may have shown
                    // a different form.
                    ivDelete.setImageDrawable(ResourcesCompat.getDrawable(getNonNullActivity().getResources(),
                            R.drawable.tinted_delete, getNonNullActivity().getTheme()));
                    legacyClick(ivDelete, true);
                } else {
                    ivDelete.setImageDrawable(ResourcesCompat.getDrawable(getNonNullActivity().getResources(),
                            R.drawable.tinted_delete_inactive, getNonNullActivity().getTheme()));
                    legacyClick(ivDelete, false);
                }

                ivDelete.setOnClickListener(view -> {
                    // Tapping only marks or unmarks; the deletion waits for the finish action.
                    if (deletedForms.contains(itemName)) {
                        ivDelete.setImageDrawable(ResourcesCompat.getDrawable(getNonNullActivity().getResources(),
                                R.drawable.tinted_delete_inactive, getNonNullActivity().getTheme()));
                        deletedForms.remove(itemName);
                        legacyClick(ivDelete, false);
                    } else {
                        deletedForms.add(itemName);
                        ivDelete.setImageDrawable(ResourcesCompat.getDrawable(getNonNullActivity().getResources(),
                                R.drawable.tinted_delete, getNonNullActivity().getTheme()));
                        legacyClick(ivDelete, true);
                    }
                });

                // Add click for category text or icon
                convertView.findViewById(R.id.category_box).setOnClickListener(view -> {
                    // Pass references to form and its view for later update
                    tvCategoryTitleRef = tvCategory;
                    // Same references as the options menu; itemClicked later applies the chosen
                    // category to this row.
                    formTitleRef = itemName;
                    categoryIconRef = ivCategory;

                    showCategoryEditor();
                });
                ivCategory.setOnClickListener(view -> {
                    // Pass references to form and its view for later update
                    tvCategoryTitleRef = tvCategory;
                    formTitleRef = itemName;
                    categoryIconRef = ivCategory;

                    showCategoryEditor();
                });

                legacyItem(ivCategory);

                return convertView;
            }
        };

        // Set the adapter
        ListView lvFormItems = view.findViewById(R.id.manager_list);
        lvFormItems.setAdapter(adapter);
        // Either shows help message or list of forms
        if (mFormItems.size() == 0) {
            // An empty snapshot hides the list and shows the help text instead.
            view.findViewById(R.id.manager_help).setVisibility(View.VISIBLE);
            lvFormItems.setVisibility(View.GONE);
        } else {
            lvFormItems.setVisibility(View.VISIBLE);
            view.findViewById(R.id.manager_help).setVisibility(View.GONE);
        }
    }

    /**
     * Displays categories that user can choose from
     */
    private void showCategoryEditor() {
        // Opened in select mode: a tapped category comes back through itemClicked, while renames
        // and deletions come back through dataEdited and dataDeleted.
        DialogCategoryEditor dialog = new DialogCategoryEditor();
        dialog.setClickableListItems();
        dialog.isSelectScreen = true;
        dialog.setItemEditedListener(this);
        dialog.setItemClicked(this);

        // Pass current categories in case category deleted or edited
        if (formSelector != null) {
            dialog.setUpdateData(formSelector);
        }

        // Added over android.R.id.content with a back-stack entry, so back closes it; without a
        // fragment manager nothing opens.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .add(android.R.id.content, dialog).addToBackStack(getString(R.string.set_category)).commit();
        }
    }

    /**
     * Displays main toolbar menu
     * @param v view trigger was clicked on
     */
    private void showMenu(View v) {
        PopupMenu popup = new PopupMenu(getNonNullActivity(), v);
        popup.setOnMenuItemClickListener(this);
        // Kiosk mode inflates its own menu; items from both menus are handled by onMenuItemClick.
        if (BaseApp.isKiosk) {
            popup.inflate(R.menu.menu_manager_options_kiosk);
        }
        else {
            popup.inflate(R.menu.menu_manager_options);
        }
        popup.show();
    }

    /**
     * Sorts forms database alphabetically
     */
    private void sortAlphabetically() {
        // Case-insensitive and stable, so titles equal ignoring case keep their relative order.
        Collections.sort(listForms, (o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle()));
        // The copy detaches the field from the list just sorted, so rows added later, such as
        // duplicates, do not appear in a list passed to setFormData, though the DataFormItem
        // objects stay shared.
        listForms = new ArrayList<>(listForms);
    }

    /**
     * Undoes form deleting
     * @param context form selector to refresh and show the notification on
     * @param layout ID of view to show the notification on
     * @param realmEntries previous state of form entries
     * @param realmForms previous state of deleted forms
     */
    private static void undoDeletes(ActivityFormSelector context, int layout, ArrayList<LogEntry> realmEntries, ArrayList<CustomJournal> realmForms) {
        // Reinserts the unmanaged copies in one transaction, entries before forms, so a failure
        // cancels the whole restore.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            for (LogEntry e : realmEntries) {
                realm.copyToRealm(e);
            }
            for (CustomJournal c : realmForms) {
                realm.copyToRealm(c);
            }
            realm.commitTransaction();
            realm.close();
        } catch (Exception e) {
            if (realm.isInTransaction())
                realm.cancelTransaction();
            if (!realm.isClosed())
                realm.close();
            e.printStackTrace();
        }
        // The selector is reloaded and the confirmation shown on the given layout ID whether or
        // not the restore succeeded.
        if (context != null) {
            context.loadList();
        }

        if (context != null) {
            CommonMethods.applyFontToSnackbar(context,
                    Snackbar.make(context.findViewById(layout),
                    context.getResources().getString(R.string.action_undone),
                            Snackbar.LENGTH_SHORT));
        }
    }

    @Override
    public void dataDeleted(String value) {
        // Get position of category if exists
        int catIndex = categories.indexOf(value);

        // If category found, remove
        if (catIndex >= 0) {
            // The name and its ID are dropped so later picks and saves no longer see the deleted
            // category.
            categories.remove(value);
            categoriesToIds.remove(value);

            // Refresh form list
            if (formSelector != null) {
                formSelector.loadList();
            }
        }

        // Search for, and remove, any forms that have deleted category
        for (DataFormItem item : listForms) {
            final String itemTitle = item.getTitle();
            String itemCategory = "";

            // Get current category of item
            if (categoryChanged.indexOf(itemTitle) >= 0) {
                // categoryChanged.get(indexOf(itemTitle)) is itemTitle itself, so this reads the
                // pending category for the title, checked before the stored one as in getView.
                itemCategory = titlesToCategories.get(categoryChanged.get(categoryChanged.indexOf(itemTitle)));
            }
            else {
                itemCategory = item.getCategory();
            }
            //Check Reference name to lookup value.
            if (itemCategory != null && itemCategory.equals(value)) {
                //reset the category name to none
                item.setCategory("");
                //Remove from local reference storage
                titlesToCategories.remove(item.getTitle());
            }
        }
        // Reset titles stay in categoryChanged, so save still processes them.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void dataEdited(String oldName, String newName) {
        // Get position of category if exists
        int catIndex = categories.indexOf(oldName);

        // If category found, update
        if (catIndex >= 0) {
            categories.set(categories.indexOf(oldName), newName);
            // Update id data
            if (categoriesToIds.containsKey(oldName)) {
                // The ID moves under the new name, e.g. renaming "Work" to "Job" keeps ID "w1"
                // reachable as categoriesToIds.get("Job") when save resolves it.
                categoriesToIds.put(newName,categoriesToIds.get(oldName));
                categoriesToIds.remove(oldName);
            }

            // Refresh form list
            if (formSelector != null) {
                formSelector.loadList();
            }
        }

        // Update names of associated forms
        for (DataFormItem item : listForms) {
            final String itemTitle = item.getTitle();
            String itemCategory = "";

            // Get category currently associated with item
            if (categoryChanged.indexOf(itemTitle) >= 0) {
                itemCategory = titlesToCategories.get(categoryChanged.get(categoryChanged.indexOf(itemTitle)));
            }
            else {
                itemCategory = item.getCategory();
            }

            // Forms matched by their pending or stored name both get the new name; the pending map
            // is rewritten only when it already held the title, and no Realm write is made here
            // since forms store the unchanged ID.
            if (itemCategory != null && itemCategory.equals(oldName)) {

                item.setCategory(newName);

                // Save journal category as key
                if (titlesToCategories.containsKey(item.getTitle())) {
                    titlesToCategories.remove(item.getTitle());
                    titlesToCategories.put(item.getTitle(), newName);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getMenuID() {
        // Toolbar menu whose finish item is handled in onOptionsItemSelected.
        return R.menu.menu_finish_2;
    }

    @Override
    public int getTitleID() {
        return R.string.form_editor;
    }

    @Override
    public void itemClicked(String value) {
        // Applies the category tapped in the category dialog to the row in the reference fields;
        // with no row recorded the title is null and changeCategory records nothing.
        changeCategory(formTitleRef, value, tvCategoryTitleRef, categoryIconRef);
        CommonMethods.applyFontToSnackbar(getNonNullActivity(),
                Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                getResources().getString(R.string.notify_set, getString(R.string.object_category)), Snackbar.LENGTH_SHORT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_form_editor, null);
        // Categories load before setup because getView chooses each row's category text from them.
        getCategories();
        setup();
        legacy();
        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "form_editor", "Dialog opened");
        return view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
         // Actions apply to formTitleRef, set when a row's options icon was tapped; unknown items
         // return false.
         switch (item.getItemId()) {
             case R.id.action_edit: {
                 editForm(getNonNullActivity(), formTitleRef, false);
                 return true;
             }
             case R.id.action_categorize: {
                 showCategoryEditor();
                 return true;
             }
             case R.id.action_duplicate: {
                 duplicateForm(formTitleRef);
                 return true;
             }
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_finish_2) {
            // The finish action starts the save path, which may first ask about pending deletions.
            checkForWarnings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes forms if changed
        if (BaseApp.isKiosk) {
            // In kiosk mode the list is rebuilt from Realm on each resume; deletion marks and
            // pending categories are kept, while visibility marks are rebuilt from the reloaded
            // rows.
            loadFormData();
            sortAlphabetically();
            setupList();
        }
    }

    public void setFormData(ArrayList<DataFormItem> formToggles) {
        // Keeps the caller's list by reference; setup sorts it in place before swapping in a copy,
        // and outside kiosk mode this must be called before the view is created.
        listForms = formToggles;
    }

}
