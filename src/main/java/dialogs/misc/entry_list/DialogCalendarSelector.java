/*
 * Lets the user pick a month and year and passes the choice to an EntryCalendar. preloadDate and
 * setCalenderView are called before the dialog is shown. onCreateDialog builds the view and wires
 * Apply and Cancel, and setup fills both spinners and picks the starting selection from the
 * preloaded values or from today. Apply reads the month as a zero-based position and the year by
 * parsing the selected text, then calls updateDate and dismisses.
 */
package dialogs.misc.entry_list;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import dialogs.SmallScreenDialog;

import fragments.EntryCalendar;

import java.util.Calendar;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

public class DialogCalendarSelector extends SmallScreenDialog {

    /**
     * Target of updateDate; it must be set before Apply is pressed.
     */
    private EntryCalendar calenderView;

    /**
     * Set only by preloadDate; while false, setup selects the current month and year instead of
     * monthNumber and yearNumber.
     */
    private boolean preloaded = false;
    private int monthNumber;
    private int yearNumber;

    /**
     * Styles both the open dropdown rows and the closed spinner item with tf. A dropdown row is
     * itself the TextView, while the collapsed item is a spinner_item layout whose text goes into
     * its lbl_list_item child.
     */
    private ArrayAdapter<String> getDateAdapter (String[] date, final Typeface tf) {
        return new ArrayAdapter<String>(getNonNullActivity().getApplicationContext(), android.R.layout.simple_list_item_1, date) {
            @NonNull
            @Override
            public View getDropDownView(final int position, View listView, @NonNull ViewGroup parent) {
                // The typeface is applied only when a row is newly inflated; recycled rows already
                // carry it, so only their text is updated.
                if (listView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getNonNullActivity());
                    listView = inflater.inflate(android.R.layout.simple_list_item_1, null); // inflate xml file

                    try {
                        TextView tv = (TextView) listView;
                        tv.setTypeface(tf);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ((TextView)listView).setText(getItem(position));
                return listView;
            }

            @Override
            public @NonNull View getView(final int position, View listView, @NonNull ViewGroup parent) {

                if (listView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getNonNullActivity());
                    listView = inflater.inflate(R.layout.spinner_item, null); // inflate xml file

                    TextView textView = listView.findViewById(journald.com.techproductstrategy.www.R.id.lbl_list_item);
                    textView.setTypeface(tf);
                }

                ((TextView)listView.findViewById(journald.com.techproductstrategy.www.R.id.lbl_list_item)).setText(getItem(position));

                return listView;
            }
        };
    }

    private void setup (View view) {
        final Calendar now = Calendar.getInstance();
        final Spinner yearSpinner = view.findViewById(R.id.year_spinner);
        Spinner monthSpinner = view.findViewById(R.id.month_spinner);
        String[] months = getNonNullActivity().getResources().getStringArray(R.array.months);

        int currentYear = now.get(Calendar.YEAR);
        // Holds every year from the current one back to 1900 in descending order. With a current
        // year Y, the length is Y minus 1899, index 0 is Y and the last index holds 1900.
        String[] years = new String[currentYear - 1899]; // years from the current year back to 1900
        for (int index = 0; index < years.length; ++ index)
            years[index] = String.valueOf(currentYear - index);

        Typeface tf = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_normal);

        monthSpinner.setAdapter(getDateAdapter(months, tf));

        ArrayAdapter<String> dateAdapter = getDateAdapter(years, tf);
        yearSpinner.setAdapter(dateAdapter);

        if (preloaded) {
            // monthNumber is used directly as a position, so it must be zero-based like
            // Calendar.MONTH, with 0 for the first entry of R.array.months.
            monthSpinner.setSelection(monthNumber);

            // getPosition returns -1 for a year outside the list, and the check turns that into
            // index 0, the current year.
            int selYear = dateAdapter.getPosition(String.valueOf(yearNumber));
            yearSpinner.setSelection(selYear > 0 ? selYear : 0);
        } else {
            // Calendar.MONTH is zero-based, matching the order of the months array.
            monthSpinner.setSelection(now.get(Calendar.MONTH));
            yearSpinner.setSelection(dateAdapter.getPosition(String.valueOf(now.get(Calendar.YEAR))));
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public @NonNull Dialog onCreateDialog (Bundle savedInstanceState) {
        // A dialog restored from saved state is dismissed, yet a Dialog is still built and
        // returned because this method is annotated NonNull.
        if (savedInstanceState != null)
            dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme);
        LayoutInflater inflater = getNonNullActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_calendar_selector, null);
        builder.setView(view);
        builder.setCustomTitle(CommonMethods.createDialogTitle(getNonNullActivity(), getNonNullActivity().getResources().getString(R.string.change_date)));

        Button ok = view.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_positive);
        Button cancel = view.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_negative);
        ok.setText(getString(R.string.apply));
        cancel.setText(getString(R.string.cancel));

        ok.setOnClickListener(v -> {
            Spinner yearSpinner = view.findViewById(R.id.year_spinner);
            Spinner monthSpinner = view.findViewById(R.id.month_spinner);

            int month = monthSpinner.getSelectedItemPosition();
            // The year strings were made with String.valueOf, so any selected entry parses back to
            // its int.
            int year = Integer.parseInt((String) yearSpinner.getSelectedItem());

            calenderView.updateDate(month, year);

            dismiss();
        });

        cancel.setOnClickListener(v -> dismiss());

        setup(view);
        return builder.create();
    }

    /**
     * Call this before the dialog is created, since setup reads these values only once.
     */
    public void preloadDate (final int month, final int year) {
        this.monthNumber = month;
        this.yearNumber = year;

        this.preloaded = true;
    }

    public void setCalenderView (EntryCalendar calenderView) {
        this.calenderView = calenderView;
    }
}
