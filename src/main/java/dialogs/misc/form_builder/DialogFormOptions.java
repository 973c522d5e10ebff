/*
 * Shows a full-screen settings page with five checkboxes for a form: include rating bar, include
 * location, disable location, disable photos and disable tags. The caller seeds the boxes through
 * preload before the view is built, and tapping a row toggles its box. Choosing the finish menu
 * item runs submit, which copies the box states into the form data of whichever owner was
 * attached. The owner is either a DialogFormSetup, whose own option fields are updated too, or an
 * ActivityFormBuilder.
 */
package dialogs.misc.form_builder;

import activities.ActivityFormBuilder;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.android.material.snackbar.Snackbar;

import dialogs.FullScreenDialog;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

public class DialogFormOptions extends FullScreenDialog implements View.OnClickListener {

    private View view;
    /**
     * A caller attaches one of these two owners. submit prefers formSetup and falls back to
     * activityFormBuilder only when formSetup is null.
     */
    public DialogFormSetup formSetup;
    public ActivityFormBuilder activityFormBuilder;
    /**
     * Set only by preload and read only in onCreateView to check the boxes. submit reads the
     * checkboxes themselves, not these fields.
     */
    private boolean isRatingBarIncluded,isLocationOn,isPhotosDisabled,isTagsDisabled,isLocationDisabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The preloaded flags live only in these fields and are never written to a bundle. A
        // recreated dialog therefore closes itself rather than showing unchecked defaults.
        if (savedInstanceState == null) {
            view = inflater.inflate(R.layout.dialog_form_settings,
                    container, false);

            CheckBox cbIncRB = view.findViewById(R.id.cb_inc_rating_bar);
            CheckBox cbIncLoc = view.findViewById(R.id.cb_inc_location);
            CheckBox cbDisPhotos = view.findViewById(R.id.cb_disable_photos);
            CheckBox cbDisLocation = view.findViewById(R.id.cb_disable_location);
            CheckBox cbDisTags = view.findViewById(R.id.cb_disable_tags);

            cbDisPhotos.setChecked(isPhotosDisabled);
            cbDisLocation.setChecked(isLocationDisabled);
            cbDisTags.setChecked(isTagsDisabled);
            cbIncRB.setChecked(isRatingBarIncluded);
            cbIncLoc.setChecked(isLocationOn);
            Typeface regular = CommonMethods.getTypeface(getNonNullActivity(),R.attr.typeface_normal);
            cbIncRB.setTypeface(regular);
            cbIncLoc.setTypeface(regular);
            cbDisLocation.setTypeface(regular);
            cbDisPhotos.setTypeface(regular);
            cbDisTags.setTypeface(regular);

            // Each whole row takes the tap, and onClick maps the row id to its checkbox.
            view.findViewById(R.id.s_include_location).setOnClickListener(this);
            view.findViewById(R.id.s_include_rating).setOnClickListener(this);
            view.findViewById(R.id.s_disable_location).setOnClickListener(this);
            view.findViewById(R.id.s_disable_photos).setOnClickListener(this);
            view.findViewById(R.id.s_disable_tags).setOnClickListener(this);

            hideKeyboard(getNonNullActivity());

            return view;
        } else {
            finish();
            return null;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the checkbox changes here. Nothing reaches the form until the finish item calls
        // submit.
        int id = view.getId();

        if (id == R.id.s_include_location) {
            final CheckBox checkBox = this.view.findViewById(R.id.cb_inc_location);
            checkBox.setChecked(!checkBox.isChecked());
        }

        else if (id == R.id.s_include_rating) {
            final CheckBox checkBox = this.view.findViewById(R.id.cb_inc_rating_bar);
            checkBox.setChecked(!checkBox.isChecked());
        }

        else if (id == R.id.s_disable_location) {
            final CheckBox checkBox = this.view.findViewById(R.id.cb_disable_location);
            checkBox.setChecked(!checkBox.isChecked());
        }

        else if (id == R.id.s_disable_photos) {
            final CheckBox checkBox = this.view.findViewById(R.id.cb_disable_photos);
            checkBox.setChecked(!checkBox.isChecked());
        }

        else if (id == R.id.s_disable_tags) {
            final CheckBox checkBox = this.view.findViewById(R.id.cb_disable_tags);
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

    /**
     * Reads all five boxes while the inflated view is still attached, so it must run before
     * finish.
     */
    private void submit() {

        final CheckBox cbIncRB = this.view.findViewById(R.id.cb_inc_rating_bar);
        final CheckBox cbIncLoc = this.view.findViewById(R.id.cb_inc_location);
        final CheckBox cbDisLoc = this.view.findViewById(R.id.cb_disable_location);
        final CheckBox cbDisPhotos = this.view.findViewById(R.id.cb_disable_photos);
        final CheckBox cbDisTags = this.view.findViewById(R.id.cb_disable_tags);

        boolean isRatingBarIncluded = cbIncRB.isChecked();
        boolean isLocationOn = cbIncLoc.isChecked();
        boolean isLocationDisabled = cbDisLoc.isChecked();
        boolean isPhotosDisabled = cbDisPhotos.isChecked();
        boolean isTagsDisabled = cbDisTags.isChecked();

        // With a setup dialog as owner, its fields are updated as well as the form data. A later
        // options dialog opened from it then starts from these values.
        if (formSetup != null) {
            formSetup.isRatingBarIncluded = isRatingBarIncluded;
            formSetup.isLocationIncluded = isLocationOn;
            formSetup.isLocationDisabled = isLocationDisabled;
            formSetup.isPhotosDisabled = isPhotosDisabled;
            formSetup.isTagsDisabled = isTagsDisabled;
            formSetup.formBuilder.getFormData().setLocationDisabled(isLocationDisabled);
            formSetup.formBuilder.getFormData().setPhotoDisabled(isPhotosDisabled);
            formSetup.formBuilder.getFormData().setTagsDisabled(isTagsDisabled);
            formSetup.formBuilder.getFormData().setLocationOn(isLocationOn);
            formSetup.formBuilder.getFormData().setRatingIncluded(isRatingBarIncluded);
        } else {
            if (activityFormBuilder != null) {
                activityFormBuilder.getFormData().setLocationDisabled(isLocationDisabled);
                activityFormBuilder.getFormData().setPhotoDisabled(isPhotosDisabled);
                activityFormBuilder.getFormData().setTagsDisabled(isTagsDisabled);
                activityFormBuilder.getFormData().setLocationOn(isLocationOn);
                activityFormBuilder.getFormData().setRatingIncluded(isRatingBarIncluded);
            }
        }

        // A snackbar is built on the activity's snackbar_view only for the activity-only case.
        // Every other case, including a setup-dialog owner, builds it on the activity content view
        // and passes it to applyFontToSnackbar.
        if (formSetup == null && activityFormBuilder != null) {
            Snackbar mySnackbar = Snackbar.make(activityFormBuilder.findViewById(R.id.snackbar_view), getResources().getString(R.string.options_saved), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(activityFormBuilder, mySnackbar);
        } else {
            Snackbar mySnackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), getResources().getString(R.string.options_saved), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), mySnackbar);
        }

    }

    /**
     * Must be called before the view is created, because onCreateView reads these fields once.
     * Note that the third argument is location-disabled and the fourth is photos-disabled.
     */
    public void preload(boolean isRatingBarIncluded, boolean isLocationOn, boolean isLocationDisabled, boolean isPhotosDisabled, boolean isTagsDisabled) {
        this.isRatingBarIncluded = isRatingBarIncluded;
        this.isLocationOn = isLocationOn;
        this.isLocationDisabled = isLocationDisabled;
        this.isPhotosDisabled = isPhotosDisabled;
        this.isTagsDisabled = isTagsDisabled;
    }

    @Override
    public int getTitleID() {
        return R.string.options;
    }

    @Override
    public int getMenuID() {
        return R.menu.menu_finish;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // submit runs before finish so the checkboxes can still be read. super is still called for
        // every item, including this one.
        if (id == R.id.action_finish) {
            submit();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
