/*
 * Offers a choice between oldest-first and newest-first sorting for a FragmentEntryList.
 * initialize supplies the current sort and the fragment before the dialog is created. load checks
 * the matching radio button and makes each label a click target that applies the sort to the
 * fragment, records an analytics event and closes the dialog shortly after.
 */
package dialogs.misc.filters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import dialogs.SmallScreenDialog;

import fragments.FragmentEntryList;

import io.realm.Sort;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

public class DialogSort extends SmallScreenDialog {

    private Sort sort;
    private FragmentEntryList logEntriesFragment;

    private void load (View view) {
        RadioButton first = view.findViewById(R.id.oldest_first);
        RadioButton last = view.findViewById(R.id.newest_first);

        // Set the appropriate sort
        if (sort.equals(Sort.ASCENDING)) {
            first.setChecked(true);
            // Jumps straight to the checked drawable state so the preset choice does not animate
            // when the dialog opens.
            first.jumpDrawablesToCurrentState();
        } else {
            last.setChecked(true);
            last.jumpDrawablesToCurrentState();
        }

        View oldestTV = view.findViewById(R.id.lbl_oldest_first);
        View newestTV = view.findViewById(R.id.lbl_newest_first);
        oldestTV.setOnClickListener(v -> {
            logEntriesFragment.setSort(Sort.ASCENDING);

            first.setChecked(true);
            last.setChecked(false);

            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "sort", "Sorted by oldest");
            // Dismissal is posted 400 ms later on the current thread's looper, leaving the updated
            // check visible briefly.
            new Handler().postDelayed(this::dismiss, 400);
        });
        newestTV.setOnClickListener(v -> {
            logEntriesFragment.setSort(Sort.DESCENDING);

            first.setChecked(false);
            last.setChecked(true);

            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "sort", "Sorted by newest");
            new Handler().postDelayed(this::dismiss, 400);
        });
    }

    public void initialize (final Sort sort, final FragmentEntryList logEntriesFragment) {
        this.sort = sort;
        this.logEntriesFragment = logEntriesFragment;
    }

    @Override
    public @NonNull Dialog onCreateDialog (Bundle savedInstanceState) {
        if (savedInstanceState != null)
            dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme);
        LayoutInflater inflater = getNonNullActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_sort, null);
        builder.setView(view);
        builder.setCustomTitle(CommonMethods.createDialogTitle(getNonNullActivity(), getNonNullActivity().getResources().getString(R.string.sort)));

        // A restored dialog is already being dismissed above, so load is skipped, since it needs
        // the sort and fragment from initialize.
        if (savedInstanceState == null)
            load(view);

        return builder.create();
    }
}
