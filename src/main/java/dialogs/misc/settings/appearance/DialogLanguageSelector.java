/*
 * Shows a dialog listing a fixed set of language tags, each shown by its name in its own language
 * and in the device language, and stores the tapped tag in the default SharedPreferences under
 * "language". onCreateDialog builds and sorts the tag list, reads the saved tag and hands both,
 * with this dialog, to AdapterLanguages; chooseLanguage fills one row's title and description and
 * wires its click. A click checks the row, unchecks rbSelectedLanguage and saves the tag. After
 * 100 ms it dismisses the dialog, clears the cached user theme and recreates the activity.
 */
package dialogs.misc.settings.appearance;

import activities.abstracts.AbstractActivity;

import adapters.AdapterLanguages;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.SmallScreenDialog;
import dialogs.misc.security.DialogPinLock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.apache.commons.lang3.StringUtils;

import utilities.app.BaseApp;
import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

import views.ViewBuilder;

public class DialogLanguageSelector extends SmallScreenDialog {

    /**
     * Static, so every instance shares it: from the first row click it blocks further clicks until
     * the delayed task clears it 100 ms later.
     */
    private static boolean actionInProgress = false;
    /**
     * Radio button of the row currently selected; it is not assigned in this class and may be
     * null, in which case a click unchecks nothing.
     */
    public RadioButton rbSelectedLanguage;

    /**
     * Makes the links in the feedback label tappable through LinkMovementMethod.
     */
    private void load(View view) {
        TextView lblFeedback = view.findViewById(R.id.lbl_feedback_link);
        lblFeedback.setMovementMethod(LinkMovementMethod.getInstance());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        sp.getString("language", "");
    }

    /**
     * Tags with a region suffix or a dedicated string get a fixed Locale and title; any other tag
     * uses new Locale(tag). Example: "de" gives the title "Deutsch" and, on an English device, the
     * description "German".
     */
    public void chooseLanguage(RadioButton radioButton, View mainlayout, TextView titleview, TextView descview, final String tag) {
        // special cases with their own locale or title
        if (tag.length() > 0) {
            Locale locale = new Locale(tag);
            Locale displayLocale = Locale.getDefault();
            // An empty title means the title falls back to the language's name in its own
            // language.
            String mTitle = "";
            switch (tag) {
                case "en-rGB":
                    locale = Locale.UK;
                    mTitle = getString(R.string.uk);
                    break;
                case "zh-rTW":
                    locale = Locale.TRADITIONAL_CHINESE;
                    mTitle = getString(R.string.zh_rTW);
                    break;
                case "en":
                    locale = Locale.US;
                    mTitle = getString(R.string.usa);
                    break;
                // Only the locale changes for "zh"; its title still comes from the display
                // language.
                case "zh":
                    locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                default:
                    break;
            }

            if (mTitle.length() > 0) {
                titleview.setText(mTitle);
            } else {
                titleview.setText(StringUtils.capitalize(locale.getDisplayLanguage(locale)));
            }

            // The description names the locale in the device language, e.g. "en-rGB" on an English
            // device gives "English (United Kingdom)".
            descview.setText(StringUtils.capitalize(locale.getDisplayName(displayLocale)));
        } else {
            // An empty tag gets only a title, the device language named in itself; the description
            // view is left unchanged.
            titleview.setText(Locale.getDefault().getDisplayLanguage(Locale.getDefault()));
        }

        mainlayout.setOnClickListener(v -> {
            if (!actionInProgress) {
                actionInProgress = true;

                radioButton.setChecked(true);

                AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "language", tag);

                // Unchecks the previously selected row; the field is not pointed at the newly
                // checked button here.
                if (rbSelectedLanguage != null) {
                    rbSelectedLanguage.setChecked(false);
                }

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("language", tag);
                // apply() writes to disk in the background, but the in-memory value changes at
                // once, so reads after the recreate see the new tag.
                editor.apply();

                // Runs 100 ms later on this thread's looper; until then actionInProgress stays
                // true and further taps are ignored.
                new Handler().postDelayed(() -> {
                    dismiss();

                    actionInProgress = false;
                    (
                        (BaseApp) getNonNullActivity()
                            .getApplication()
                    ).userTheme = null; // forces updating of userTheme

                    // Set before recreate() so the flag is already in place when the activity is
                    // rebuilt.
                    DialogPinLock.ignoreNextLock = true;

                    // Rebuilds the activity only after the tag is stored and the theme cache
                    // cleared.
                    getNonNullActivity().recreate();

                }, 100);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme);
        View view = getNonNullActivity().getLayoutInflater().inflate(R.layout.dialog_language, null);
        builder.setView(view);

        builder.setCustomTitle(CommonMethods.createDialogTitle(getNonNullActivity(), getNonNullActivity().getResources().getString(R.string.select_language)));

        load(view);

        // The order of these adds does not matter, because the list is sorted right after.
        RecyclerView rvLanguageList = view.findViewById(R.id.rv_language_list);
        List<String> language_list = new ArrayList<>();
        language_list.add("de");
        language_list.add("en");
        language_list.add("en-rGB");
        language_list.add("es");
        language_list.add("fr");
        language_list.add("in");
        language_list.add("it");
        language_list.add("nl");
        language_list.add("pt");
        language_list.add("sk");
        language_list.add("sv");
        language_list.add("ru");
        language_list.add("ar");
        language_list.add("hi");
        language_list.add("zh");
        language_list.add("zh-rTW");
        language_list.add("ko");
        language_list.add("ja");

        //sort alphabetically
        Collections.sort(language_list, (item1, item2) -> {
           // Sort key is each tag's language name in its own language, capitalized, e.g. "de" is
           // keyed as "Deutsch"; "zh-rTW" is keyed by R.string.zh_rTW_sorting instead.
           String capitalizedItem1 = StringUtils.capitalize(new Locale(item1).getDisplayLanguage(new Locale(item1)));
           String capitalizedItem2 = StringUtils.capitalize(new Locale(item2).getDisplayLanguage(new Locale(item2)));

           // zh-rTW is sorted by its own sorting name
           capitalizedItem1 = item1.equals("zh-rTW") ?
                   StringUtils.capitalize(getString(R.string.zh_rTW_sorting)) :
                   capitalizedItem1;

           capitalizedItem2 = item2.equals("zh-rTW") ?
                   StringUtils.capitalize(getString(R.string.zh_rTW_sorting)) :
                   capitalizedItem2;

           // String.compareTo compares UTF-16 code units, so names in Latin script sort before
           // Cyrillic, Arabic, Devanagari or CJK names.
           return capitalizedItem1.compareTo(capitalizedItem2);
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        String language = sp.getString("language", "");
        // Keeps the value non-null so the adapter always receives a string, with the empty default
        // when nothing was saved.
        if (language == null) {
            language = "";
        }

        AdapterLanguages languageAdapter = new AdapterLanguages(getNonNullActivity(), language_list, this, language);
        rvLanguageList.setAdapter(languageAdapter);
        rvLanguageList.setLayoutManager(new LinearLayoutManager(getNonNullActivity()));

        // Dividers are added only in the light theme; if the drawable cannot be loaded, the
        // decoration keeps its default divider.
        if (!AbstractActivity.Companion.isDarkTheme()) {
            DividerItemDecoration itemDecorator = new DividerItemDecoration(rvLanguageList.getContext(), DividerItemDecoration.VERTICAL);
            Drawable mDivider = ContextCompat.getDrawable(getNonNullActivity(), ViewBuilder.getLightDividerDrawable());
            if (mDivider != null) {
                itemDecorator.setDrawable(mDivider);
            }
            rvLanguageList.addItemDecoration(itemDecorator);
        }

        return builder.create();
    }
}
