/*
 * Base dialog fragment that fills the screen and takes over the host activity's action bar with an
 * up button, a title and an optional menu. Subclasses pick the title and menu by overriding the
 * resource-id getters; -1 means none and falls back to a default title or an empty menu. onCreate
 * sets up the bar, and onResume sets it again once after the fragment is recreated from saved
 * state. Static helpers show or hide the soft keyboard for any activity.
 */
package dialogs;

import activities.abstracts.AbstractActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import mirovan.tpsllc.peiggs.mirovan.R;

public class FullScreenDialog extends DialogFragment {

    /**
     * True from an onCreate with saved state until onResume has reapplied the action bar once.
     */
    boolean isRestored = false;

    private int getSubtitleID() {
        return -1;
    }

    public static void hideKeyboard(Activity activity) {
        // Uses the window token of the activity's root view; any failure is printed and ignored.
        try {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null)
                manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void hideKeyboardAfterDelay(final Activity activity) {
        // The Handler binds to the calling thread's looper, so the call needs a looper thread; the
        // keyboard is hidden 100 ms later.
        new Handler().postDelayed(() -> hideKeyboard(activity), 100);
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Toggles only when no view is taking text, because a toggle would hide a keyboard that is
        // already open.
        if (imgr != null && !imgr.isAcceptingText()) {
            imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Closes by handing a back press to the activity; does nothing while detached.
     */
    protected void finish() {
        if (getNonNullActivity() != null)
            getNonNullActivity().onBackPressed();
    }

    protected int getMenuID() {
        return -1;
    }

    /**
     * Returns getActivity() as is, which is null before attach and after detach.
     */
    public FragmentActivity getNonNullActivity() {
        return getActivity();
    }

    public FragmentManager getNonNullFragmentManager() {
        return getFragmentManager();
    }

    protected int getTitleID() {
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isRestored = savedInstanceState != null;

        // The host must be an AbstractActivity, or this cast throws.
        ActionBar actionBar = ((AbstractActivity) getNonNullActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            if (getTitleID() != -1)
                actionBar.setTitle(getTitleID());
            else
                actionBar.setTitle(R.string.no_title);

            if (getSubtitleID() != -1)
                actionBar.setSubtitle(getSubtitleID());
        }

        setHasOptionsMenu(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        //remove the title bar and make the dialog fullscreen
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Requested here, before any content is set on the dialog, since window features
            // cannot be added after content exists.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the activity's items so that only this dialog's menu shows, or no menu at all for
        // -1.
        menu.clear();

        if (getMenuID() != -1)
            inflater.inflate(getMenuID(), menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare, and clearing it first stops items from piling up.
        menu.clear();
        if (getMenuID() != -1)
            getNonNullActivity().getMenuInflater().inflate(getMenuID(), menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isRestored) {
            ActionBar actionBar = ((AbstractActivity) getNonNullActivity()).getSupportActionBar();

            if (actionBar != null) {
                if (getTitleID() != -1)
                    actionBar.setTitle(getTitleID());
                else
                    actionBar.setTitle(R.string.no_title);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                isRestored = false;
            }
        }
    }
}
