/*
 * Switches the app's unit preference between metric and imperial. setup reads the stored "metric"
 * flag from the default shared preferences and checks the matching radio button. Each label then
 * writes the new flag, updates both buttons, notifies the UnitSwitchListener and closes the dialog
 * after a short delay. setUnitSwitch must be called before a label is clicked.
 */
package dialogs.misc.filters;

import activities.abstracts.AbstractActivity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import dialogs.SmallScreenDialog;

import interfaces.listeners.UnitSwitchListener;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

public class DialogUnits extends SmallScreenDialog {

    private UnitSwitchListener unitSwitch;

    private void setup (final View view) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        // With no stored value, metric is the default unless the country of
        // AbstractActivity.locale is "US", compared case-insensitively.
        boolean useMetric = sharedPref.getBoolean("metric", !AbstractActivity.locale.getCountry().equalsIgnoreCase("US"));

        if (useMetric)
            ((RadioButton)view.findViewById(R.id.metric_units)).setChecked(true);
        else
            ((RadioButton)view.findViewById(R.id.imperial_units)).setChecked(true);

        view.findViewById(R.id.lbl_met_units).setOnClickListener(v -> {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("metric", true);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so later reads already see the new value.
            editor.apply();

            ((RadioButton) view.findViewById(R.id.metric_units)).setChecked(true);
            ((RadioButton) view.findViewById(R.id.imperial_units)).setChecked(false);

            // The first argument is true for metric and false for imperial.
            unitSwitch.unitsSwitched(true, true);

            // Dismissal waits 250 ms on the current looper, so the new check is shown first.
            new Handler().postDelayed(this::dismiss, 250);
        });
        view.findViewById(R.id.lbl_imp_units).setOnClickListener(v -> {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("metric", false);
            editor.apply();

            ((RadioButton) view.findViewById(R.id.imperial_units)).setChecked(true);
            ((RadioButton) view.findViewById(R.id.metric_units)).setChecked(false);

            unitSwitch.unitsSwitched(false, true);

            new Handler().postDelayed(this::dismiss, 250);
        });
    }

    @Override
    public @NonNull Dialog onCreateDialog (Bundle savedInstanceState) {
        // A dialog restored from saved state is dismissed, but a Dialog is still built because
        // this method must not return null.
        if (savedInstanceState != null)
            dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme);
        LayoutInflater inflater = getNonNullActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_units, null);
        builder.setView(view);
        builder.setCustomTitle(CommonMethods.createDialogTitle(getNonNullActivity(), getNonNullActivity().getResources().getString(R.string.change_units)));

        setup(view);

        return builder.create();
    }

    public void setUnitSwitch (UnitSwitchListener unitSwitch) {
        this.unitSwitch = unitSwitch;
    }
}
