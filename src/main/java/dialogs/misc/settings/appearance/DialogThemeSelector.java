/*
 * Lets the user pick a base colour, an accent colour and a display mode for the app theme,
 * restoring the stored choice when the layout is built and saving it only when the finish menu
 * item is pressed. Each swatch is a RelativeLayout whose first child is an overlay holding an
 * ImageView, and that overlay shows either a check mark for the selected swatch or a lock icon for
 * a swatch that is not available. onCreateView inflates the layout, marks the saved choice through
 * checkTheme and routes every swatch click to onClick. onClick passes the swatch index to the
 * select methods, which only move the marker and update the pending fields. onResume asks
 * BillingUtilities whether the user is subscribed and locks or unlocks the premium swatches to
 * match. The finish action writes the three pending indices to the default SharedPreferences and
 * recreates the activity so the new theme takes effect.
 */
package dialogs.misc.settings.appearance;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.flexbox.FlexboxLayout;

import dialogs.FullScreenDialog;
import dialogs.misc.security.DialogPinLock;
import dialogs.misc.settings.DialogSettings;

import interfaces.listeners.OnCompleteListener;

import mirovan.tpsllc.peiggs.mirovan.R;

import subscriptions.BillingUtilities;
import subscriptions.DialogSubscribe;

import utilities.app.BaseApp;
import utilities.misc.AdPresenter;
import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

/**
 * Full-screen dialog that is also the click listener for every swatch it has not locked; the
 * baseColor, accentColor and mode fields hold the pending choice until the finish action persists
 * it.
 */
public class DialogThemeSelector extends FullScreenDialog implements View.OnClickListener {

    /**
     * Root of the inflated dialog_themes layout; every findViewById in this class searches under
     * it, so it must be set by onCreateView before any other method runs.
     */
    private View view;
    /**
     * Set by the caller before the dialog is shown; onCreateView finishes the dialog when it is
     * null, and onResume passes it to the subscription check.
     */
    public DialogSettings dialogSettings;

    /**
     * Pending selection indices: the base and accent values are child positions in their flexbox
     * rows, and mode is 0 to 6 in the order of the switch in checkTheme.
     */
    private int baseColor = 0;
    private int accentColor = 0;
    private int mode = 0;
    /**
     * True while the premium swatches show the lock icon and open the subscription dialog instead
     * of selecting.
     */
    private boolean isLocked = false;
    /**
     * Overlay (first child of a swatch) that currently shows the check mark in each group; the
     * select methods hide it before marking a new one.
     */
    private View lastBaseColor;
    private View lastAccentColor;
    private View lastMode;

    /**
     * Reads the saved theme from the default SharedPreferences, shows the check-mark overlay on
     * the matching swatch of each group and copies the indices into the pending fields.
     */
    private void checkTheme() {
        // Runs only while no base marker has been recorded, so once it has marked a swatch, later
        // calls leave the markers and fields alone.
        if (lastBaseColor == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
            int baseColor = preferences.getInt("base_color", 0);
            int color = 0;
            View child;

            // Accent and mode are read back only for subscribers; for everyone else the accent
            // stays at index 0.
            if (BillingUtilities.Companion.isSubscribed()) {
                color = preferences.getInt("accent_color", 0);
                mode = preferences.getInt("mode", 0);
            } else {
                mode = 0;
                if (baseColor > 2) {
                    baseColor = 0;
                }
            }

            // The base index is used directly as a child position in the flexbox, so the layout
            // order of the base swatches must match the indices that onClick assigns.
            FlexboxLayout layout = view.findViewById(R.id.base_color_box);
            // getChildAt returns null for an index beyond the row, and the null check below then
            // leaves no base swatch marked.
            child = layout.getChildAt(baseColor);
            if (child != null) {
                // The swatch's first child is the overlay that selectBaseColor later fades out, so
                // it is kept as the current marker.
                lastBaseColor = ((RelativeLayout) child).getChildAt(0);
                lastBaseColor.setVisibility(View.VISIBLE);
            }

            layout = view.findViewById(R.id.accent_color_box);
            child = layout.getChildAt(color);
            if (child != null) {
                lastAccentColor = ((RelativeLayout) child).getChildAt(0);
                lastAccentColor.setVisibility(View.VISIBLE);
            }

            layout = view.findViewById(R.id.day_night_box);
            // Mode numbers map to views by id rather than by position; the same numbers are used
            // in onClick, for example 3 selects mode_pink in both places.
            switch (mode) {
                case 0: {
                    child = layout.findViewById(R.id.mode_day);
                    break;
                }
                case 1: {
                    child = layout.findViewById(R.id.mode_night);
                    break;
                }
                case 2: {
                    child = layout.findViewById(R.id.mode_frost);
                    break;
                }
                case 3: {
                    child = layout.findViewById(R.id.mode_pink);
                    break;
                }
                case 4: {
                    child = layout.findViewById(R.id.mode_dark_blue);
                    break;
                }
                case 5: {
                    child = layout.findViewById(R.id.mode_darkest_dark);
                    break;
                }
                case 6: {
                    child = layout.findViewById(R.id.mode_old);
                    break;
                }
                // Any stored mode outside 0 to 6 is marked as day, but the out-of-range number is
                // still copied into the mode field.
                default: {
                    child = layout.findViewById(R.id.mode_day);
                    break;
                }
            }
            if (child != null) {
                lastMode = ((RelativeLayout) child).getChildAt(0);
                lastMode.setVisibility(View.VISIBLE);
            }

            // The local base value, which may have been reset to 0 above, replaces the field;
            // accent comes from the local that stays 0 for non-subscribers.
            this.baseColor = baseColor;
            accentColor = color;

        }
    }

    // Pre-Lollipop devices need the swatch backgrounds tinted manually
    private void legacy() {
        // On Lollipop and later this method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            FragmentActivity activity = getNonNullActivity();
            // The id and style arrays are parallel: position i of the id array is tinted with the
            // colour from the style at the same position, so both arrays must stay the same length
            // and order.
            int[] baseColorIds = new int[] { R.id.base_color_0, R.id.base_color_1, R.id.base_color_2, R.id.base_color_3, R.id.base_color_4, R.id.base_color_5, R.id.base_color_6, R.id.base_color_7, R.id.base_color_8, R.id.base_color_9, R.id.base_color_10, R.id.base_color_11, R.id.base_color_12, R.id.base_color_13, R.id.base_color_14, R.id.base_color_15, R.id.base_color_16, R.id.base_color_17, R.id.base_color_18, R.id.base_color_19, R.id.base_color_20, R.id.base_color_21, R.id.base_color_22, R.id.base_color_23, R.id.base_color_24, R.id.base_color_25, R.id.base_color_26, R.id.base_color_27};
            int[] baseColorStyles = new int[] { R.style.DefaultBase, R.style.Base1, R.style.Base2, R.style.Base3, R.style.Base4, R.style.Base5, R.style.Base6, R.style.Base7, R.style.Base8, R.style.Base9, R.style.Base10, R.style.Base11, R.style.Base12, R.style.Base13, R.style.Base14, R.style.Base15, R.style.Base16, R.style.Base17, R.style.Base18, R.style.Base19, R.style.Base20, R.style.Base21, R.style.Base22, R.style.Base23, R.style.Base24, R.style.Base25, R.style.Base26, R.style.Base27};
            int[] accentColorIds = new int[] { R.id.accent_color_0, R.id.accent_color_1, R.id.accent_color_2, R.id.accent_color_3, R.id.accent_color_4, R.id.accent_color_5, R.id.accent_color_6, R.id.accent_color_7, R.id.accent_color_8, R.id.accent_color_9, R.id.accent_color_10, R.id.accent_color_11, R.id.accent_color_12, R.id.accent_color_13, R.id.accent_color_14, R.id.accent_color_15, R.id.accent_color_16, R.id.accent_color_17, R.id.accent_color_18, R.id.accent_color_19, R.id.accent_color_20, R.id.accent_color_21, R.id.accent_color_22, R.id.accent_color_23, R.id.accent_color_24 };
            int[] accentColorStyles = new int[] { R.style.DefaultAccent, R.style.Accent1, R.style.Accent2, R.style.Accent3, R.style.Accent4, R.style.Accent5, R.style.Accent6, R.style.Accent7, R.style.Accent8, R.style.Accent9, R.style.Accent10, R.style.Accent11, R.style.Accent12, R.style.Accent13, R.style.Accent14, R.style.Accent15, R.style.Accent16, R.style.Accent17, R.style.Accent18, R.style.Accent19, R.style.Accent20, R.style.Accent21, R.style.Accent22, R.style.Accent23, R.style.Accent24 };
            View view;

            // Each background is wrapped with DrawableCompat so that setTint also works on these
            // older versions, then set back on the view.
            for (int i = 0; i < baseColorIds.length; i++) {
                view = this.view.findViewById(baseColorIds[i]);
                Drawable drawable = view.getBackground();
                drawable = DrawableCompat.wrap(drawable);
                // getThemeColor reads colorPrimary from the given base style, so base swatches 0
                // to 27 get that style's primary colour.
                DrawableCompat.setTint(drawable, CommonMethods.getThemeColor(activity, baseColorStyles[i], R.attr.colorPrimary));
                view.setBackgroundDrawable(drawable);
            }

            // Accent swatches 0 to 24 are tinted the same way, using the colorAccent attribute of
            // the matching accent style.
            for (int i = 0; i < accentColorIds.length; i++) {
                view = this.view.findViewById(accentColorIds[i]);
                Drawable drawable = view.getBackground();
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, CommonMethods.getThemeColor(activity, accentColorStyles[i], R.attr.colorAccent));
                view.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * Switches the premium swatches between the locked state, where a tap opens the subscription
     * dialog, and the normal state, where a tap reaches onClick.
     */
    private void lock(boolean isLocking) {
        isLocked = isLocking;
        // The loops below start past the first entries, so base_color_0, base_color_1,
        // accent_color_0 and mode_day never get a lock and keep the listener set in onCreateView.
        final int[] baseColorIds = new int[] { R.id.base_color_0, R.id.base_color_1, R.id.base_color_2, R.id.base_color_3, R.id.base_color_4, R.id.base_color_5, R.id.base_color_6, R.id.base_color_7, R.id.base_color_8, R.id.base_color_9, R.id.base_color_10, R.id.base_color_11, R.id.base_color_12, R.id.base_color_13, R.id.base_color_14, R.id.base_color_15, R.id.base_color_16, R.id.base_color_17, R.id.base_color_18, R.id.base_color_19, R.id.base_color_20, R.id.base_color_21, R.id.base_color_22, R.id.base_color_23, R.id.base_color_24, R.id.base_color_25, R.id.base_color_26, R.id.base_color_27, R.id.base_color_28, R.id.base_color_29, R.id.base_color_30 };
        final int[] accentColorIds = new int[] { R.id.accent_color_0, R.id.accent_color_1, R.id.accent_color_2, R.id.accent_color_3, R.id.accent_color_4, R.id.accent_color_5, R.id.accent_color_6, R.id.accent_color_7, R.id.accent_color_8, R.id.accent_color_9, R.id.accent_color_10, R.id.accent_color_11, R.id.accent_color_12, R.id.accent_color_13, R.id.accent_color_14, R.id.accent_color_15, R.id.accent_color_16, R.id.accent_color_17, R.id.accent_color_18, R.id.accent_color_19, R.id.accent_color_20, R.id.accent_color_21, R.id.accent_color_22, R.id.accent_color_23, R.id.accent_color_24 };
        // One listener instance is shared by every locked swatch; it ignores which swatch was
        // tapped.
        View.OnClickListener showSubDialog = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogSubscribe subscribe = new DialogSubscribe();
                FragmentTransaction transaction = getNonNullActivity().getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // The subscription dialog is added over android.R.id.content with a back-stack
                // entry, so the back button removes it and returns to this dialog.
                transaction.add(android.R.id.content, subscribe).addToBackStack(getString(R.string.subscription_title)).commit();
                AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "theme", "Subscription dialog opened");
            }
        };
        View view;

        // Base swatches from index 2 up to base_color_30 are locked or unlocked; each needs the
        // overlay layout that lockColor and unlockColor cast to.
        for (int i = 2; i < baseColorIds.length; i++) {
            view = this.view.findViewById(baseColorIds[i]);
            if (isLocking) {
                view.setOnClickListener(showSubDialog);
                lockColor(view);
            } else {
                view.setOnClickListener(this);
                unlockColor(view);
            }
        }

        // Accent swatches from index 1 to 24 are handled the same way.
        for (int i = 1; i < accentColorIds.length; i++) {
            view = this.view.findViewById(accentColorIds[i]);
            if (isLocking) {
                view.setOnClickListener(showSubDialog);
                lockColor(view);
            } else {
                view.setOnClickListener(this);
                unlockColor(view);
            }
        }

        View night = this.view.findViewById(R.id.mode_night);
        View pink = this.view.findViewById(R.id.mode_pink);
        View frost = this.view.findViewById(R.id.mode_frost);
        View darkBlue = this.view.findViewById(R.id.mode_dark_blue);
        View darkestDark = this.view.findViewById(R.id.mode_darkest_dark);
        View old = this.view.findViewById(R.id.mode_old);
        // Every mode except day is locked or unlocked along with the colours.
        if (isLocking) {
            night.setOnClickListener(showSubDialog);
            lockColor(night);
            pink.setOnClickListener(showSubDialog);
            lockColor(pink);
            frost.setOnClickListener(showSubDialog);
            lockColor(frost);
            darkBlue.setOnClickListener(showSubDialog);
            lockColor(darkBlue);
            darkestDark.setOnClickListener(showSubDialog);
            lockColor(darkestDark);
            old.setOnClickListener(showSubDialog);
            lockColor(old);
        } else {
            night.setOnClickListener(this);
            unlockColor(night);
            pink.setOnClickListener(this);
            unlockColor(pink);
            frost.setOnClickListener(this);
            unlockColor(frost);
            darkBlue.setOnClickListener(this);
            unlockColor(darkBlue);
            darkestDark.setOnClickListener(this);
            unlockColor(darkestDark);
            old.setOnClickListener(this);
            unlockColor(old);
        }
    }

    /**
     * Shows the swatch overlay and swaps its icon to the lock, reusing the same overlay that marks
     * a selection; the casts assume the swatch is a RelativeLayout whose first child is a
     * RelativeLayout holding an ImageView.
     */
    private void lockColor(View view) {
        RelativeLayout relative = (RelativeLayout) view;
        relative = (RelativeLayout) relative.getChildAt(0);
        relative.setVisibility(View.VISIBLE);
        ImageView image = (ImageView) relative.getChildAt(0);
        // The lock icon replaces the check mark, so unlockColor has to restore round_done_20
        // before the overlay can serve as a selection marker again.
        image.setImageDrawable(ContextCompat.getDrawable(getNonNullActivity(), R.drawable.round_lock_18));
    }

    /**
     * Moves the accent check mark to the tapped swatch and records its index; tapping the swatch
     * that is already selected does nothing.
     */
    private void selectAccentColor(int accentColor, View view) {
        if (this.accentColor != accentColor) {
            this.accentColor = accentColor;
            if (lastAccentColor != null) {
                // The old marker gets the fade-out animation and is hidden at once.
                lastAccentColor.startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_out_fast));
                lastAccentColor.setVisibility(View.GONE);
            }
            // The new swatch's overlay becomes the current marker, so the next selection knows
            // what to hide.
            RelativeLayout relative = (RelativeLayout) view;
            lastAccentColor = relative.getChildAt(0);
            relative.getChildAt(0).setVisibility(View.VISIBLE);
            // The fade-in runs on the icon inside the overlay, not on the overlay itself.
            relative = (RelativeLayout) relative.getChildAt(0);
            relative.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_in_fast));
        }
    }

    /**
     * Same steps as selectAccentColor, applied to the base colour group and lastBaseColor.
     */
    private void selectBaseColor(int baseColor, View view) {
        if (this.baseColor != baseColor) {
            this.baseColor = baseColor;
            if (lastBaseColor != null) {
                lastBaseColor.startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_out_fast));
                lastBaseColor.setVisibility(View.GONE);
            }
            RelativeLayout relative = (RelativeLayout) view;
            lastBaseColor = relative.getChildAt(0);
            relative.getChildAt(0).setVisibility(View.VISIBLE);
            relative = (RelativeLayout) relative.getChildAt(0);
            relative.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_in_fast));
        }
    }

    /**
     * Same steps as selectAccentColor for the mode views, with mode numbers as given by onClick.
     */
    private void selectMode(int mode, View view) {
        if (this.mode != mode) {
            this.mode = mode;
            if (lastMode != null) {
                lastMode.startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_out_fast));
                lastMode.setVisibility(View.GONE);
            }
            RelativeLayout relative = (RelativeLayout) view;
            lastMode = relative.getChildAt(0);
            relative.getChildAt(0).setVisibility(View.VISIBLE);
            relative = (RelativeLayout) relative.getChildAt(0);
            relative.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_in_fast));
        }
    }

    /**
     * Stores the accent index for the next theme load; a negative index leaves the stored value
     * unchanged.
     */
    private void setAccentColor(int position) {
        if (position >= 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("accent_color", position);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
        }
    }

    /**
     * Stores the base index under base_color, the key checkTheme reads; a negative index is
     * skipped.
     */
    private void setBaseColor(int position) {
        if (position >= 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("base_color", position);
            editor.apply();
        }
    }

    /**
     * Stores the mode number under the key mode; a negative number is skipped.
     */
    private void setMode(int mode) {
        if (mode >= 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("mode", mode);
            // Unlike the colour setters, commit writes to disk synchronously on the calling thread
            // before returning.
            editor.commit();
        }
    }

    /**
     * Reverse of lockColor: hides the overlay and restores the check-mark icon so the overlay can
     * mark a selection again.
     */
    private void unlockColor(View view) {
        RelativeLayout relative = (RelativeLayout) view;
        relative = (RelativeLayout) relative.getChildAt(0);
        relative.setVisibility(View.GONE);
        ImageView image = (ImageView) relative.getChildAt(0);
        image.setImageDrawable(ContextCompat.getDrawable(getNonNullActivity(), R.drawable.round_done_20));
    }

    /**
     * Menu supplied to FullScreenDialog; its action_finish item triggers saving in
     * onOptionsItemSelected.
     */
    @Override
    public int getMenuID() {
        return R.menu.menu_finish;
    }

    @Override
    public int getTitleID() {
        return R.string.object_theme;
    }

    /**
     * Translates a swatch id into its index and forwards it to the matching select method; only
     * the pending fields change here, nothing is saved.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.base_color_0) {
            selectBaseColor(0, view);
        } else if (id == R.id.base_color_1) {
            selectBaseColor(1, view);
        } else if (id == R.id.base_color_2) {
            selectBaseColor(2, view);
        } else if (id == R.id.base_color_3) {
            selectBaseColor(3, view);
        } else if (id == R.id.base_color_4) {
            selectBaseColor(4, view);
        } else if (id == R.id.base_color_5) {
            selectBaseColor(5, view);
        } else if (id == R.id.base_color_6) {
            selectBaseColor(6, view);
        } else if (id == R.id.base_color_7) {
            selectBaseColor(7, view);
        } else if (id == R.id.base_color_8) {
            selectBaseColor(8, view);
        } else if (id == R.id.base_color_9) {
            selectBaseColor(9, view);
        } else if (id == R.id.base_color_10) {
            selectBaseColor(10, view);
        } else if (id == R.id.base_color_11) {
            selectBaseColor(11, view);
        } else if (id == R.id.base_color_12) {
            selectBaseColor(12, view);
        } else if (id == R.id.base_color_13) {
            selectBaseColor(13, view);
        } else if (id == R.id.base_color_14) {
            selectBaseColor(14, view);
        } else if (id == R.id.base_color_15) {
            selectBaseColor(15, view);
        } else if (id == R.id.base_color_16) {
            selectBaseColor(16, view);
        } else if (id == R.id.base_color_17) {
            selectBaseColor(17, view);
        } else if (id == R.id.base_color_18) {
            selectBaseColor(18, view);
        } else if (id == R.id.base_color_19) {
            selectBaseColor(19, view);
        } else if (id == R.id.base_color_20) {
            selectBaseColor(20, view);
        } else if (id == R.id.base_color_21) {
            selectBaseColor(21, view);
        } else if (id == R.id.base_color_22) {
            selectBaseColor(22, view);
        } else if (id == R.id.base_color_23) {
            selectBaseColor(23, view);
        } else if (id == R.id.base_color_24) {
            selectBaseColor(24, view);
        } else if (id == R.id.base_color_25) {
            selectBaseColor(25, view);
        } else if (id == R.id.base_color_26) {
            selectBaseColor(26, view);
        } else if (id == R.id.base_color_27) {
            selectBaseColor(27, view);
        } else if (id == R.id.base_color_28) {
            selectBaseColor(28, view);
        } else if (id == R.id.base_color_29) {
            selectBaseColor(29, view);
        } else if (id == R.id.base_color_30) {
            selectBaseColor(30, view);
        } else if (id == R.id.accent_color_0) {
            selectAccentColor(0, view);
        } else if (id == R.id.accent_color_1) {
            selectAccentColor(1, view);
        } else if (id == R.id.accent_color_2) {
            selectAccentColor(2, view);
        } else if (id == R.id.accent_color_3) {
            selectAccentColor(3, view);
        } else if (id == R.id.accent_color_4) {
            selectAccentColor(4, view);
        } else if (id == R.id.accent_color_5) {
            selectAccentColor(5, view);
        } else if (id == R.id.accent_color_6) {
            selectAccentColor(6, view);
        } else if (id == R.id.accent_color_7) {
            selectAccentColor(7, view);
        } else if (id == R.id.accent_color_8) {
            selectAccentColor(8, view);
        } else if (id == R.id.accent_color_9) {
            selectAccentColor(9, view);
        } else if (id == R.id.accent_color_10) {
            selectAccentColor(10, view);
        } else if (id == R.id.accent_color_11) {
            selectAccentColor(11, view);
        } else if (id == R.id.accent_color_12) {
            selectAccentColor(12, view);
        } else if (id == R.id.accent_color_13) {
            selectAccentColor(13, view);
        } else if (id == R.id.accent_color_14) {
            selectAccentColor(14, view);
        } else if (id == R.id.accent_color_15) {
            selectAccentColor(15, view);
        } else if (id == R.id.accent_color_16) {
            selectAccentColor(16, view);
        } else if (id == R.id.accent_color_17) {
            selectAccentColor(17, view);
        } else if (id == R.id.accent_color_18) {
            selectAccentColor(18, view);
        } else if (id == R.id.accent_color_19) {
            selectAccentColor(19, view);
        } else if (id == R.id.accent_color_20) {
            selectAccentColor(20, view);
        } else if (id == R.id.accent_color_21) {
            selectAccentColor(21, view);
        } else if (id == R.id.accent_color_22) {
            selectAccentColor(22, view);
        } else if (id == R.id.accent_color_23) {
            selectAccentColor(23, view);
        } else if (id == R.id.accent_color_24) {
            selectAccentColor(24, view);
        } else if (id == R.id.mode_day) {
            selectMode(0, view);
        } else if (id == R.id.mode_night) {
            selectMode(1, view);
        } else if (id == R.id.mode_pink) {
            selectMode(3, view);
        } else if (id == R.id.mode_old) {
            selectMode(6, view);
        } else if (id == R.id.mode_frost) {
            selectMode(2, view);
        } else if (id == R.id.mode_dark_blue) {
            selectMode(4, view);
        } else if (id == R.id.mode_darkest_dark) {
            selectMode(5, view);
        }
    }

    /**
     * Builds the theme grid: inflates the layout, marks the saved choice, attaches this class as
     * listener to every swatch and tints backgrounds on old devices.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without a dialogSettings reference the dialog finishes itself, but the method still goes
        // on to inflate and return the layout.
        if (dialogSettings == null) {
            finish();
        }
        view = inflater.inflate(R.layout.dialog_themes, container, false);
        // checkTheme runs right after inflation, while every marker field is still null, so it
        // marks the saved swatches.
        checkTheme();
        // Every swatch, premium or not, starts out wired to onClick; onResume later replaces the
        // listeners on the locked ones with the subscription dialog.
        view.findViewById(R.id.base_color_0).setOnClickListener(this);
        view.findViewById(R.id.base_color_1).setOnClickListener(this);
        view.findViewById(R.id.base_color_2).setOnClickListener(this);
        view.findViewById(R.id.base_color_3).setOnClickListener(this);
        view.findViewById(R.id.base_color_4).setOnClickListener(this);
        view.findViewById(R.id.base_color_5).setOnClickListener(this);
        view.findViewById(R.id.base_color_6).setOnClickListener(this);
        view.findViewById(R.id.base_color_7).setOnClickListener(this);
        view.findViewById(R.id.base_color_8).setOnClickListener(this);
        view.findViewById(R.id.base_color_9).setOnClickListener(this);
        view.findViewById(R.id.base_color_10).setOnClickListener(this);
        view.findViewById(R.id.base_color_11).setOnClickListener(this);
        view.findViewById(R.id.base_color_12).setOnClickListener(this);
        view.findViewById(R.id.base_color_13).setOnClickListener(this);
        view.findViewById(R.id.base_color_14).setOnClickListener(this);
        view.findViewById(R.id.base_color_15).setOnClickListener(this);
        view.findViewById(R.id.base_color_16).setOnClickListener(this);
        view.findViewById(R.id.base_color_17).setOnClickListener(this);
        view.findViewById(R.id.base_color_18).setOnClickListener(this);
        view.findViewById(R.id.base_color_19).setOnClickListener(this);
        view.findViewById(R.id.base_color_20).setOnClickListener(this);
        view.findViewById(R.id.base_color_21).setOnClickListener(this);
        view.findViewById(R.id.base_color_22).setOnClickListener(this);
        view.findViewById(R.id.base_color_23).setOnClickListener(this);
        view.findViewById(R.id.base_color_24).setOnClickListener(this);
        view.findViewById(R.id.base_color_25).setOnClickListener(this);
        view.findViewById(R.id.base_color_26).setOnClickListener(this);
        view.findViewById(R.id.base_color_27).setOnClickListener(this);
        view.findViewById(R.id.base_color_28).setOnClickListener(this);
        view.findViewById(R.id.base_color_29).setOnClickListener(this);
        view.findViewById(R.id.base_color_30).setOnClickListener(this);
        view.findViewById(R.id.accent_color_0).setOnClickListener(this);
        view.findViewById(R.id.accent_color_1).setOnClickListener(this);
        view.findViewById(R.id.accent_color_2).setOnClickListener(this);
        view.findViewById(R.id.accent_color_3).setOnClickListener(this);
        view.findViewById(R.id.accent_color_4).setOnClickListener(this);
        view.findViewById(R.id.accent_color_5).setOnClickListener(this);
        view.findViewById(R.id.accent_color_6).setOnClickListener(this);
        view.findViewById(R.id.accent_color_7).setOnClickListener(this);
        view.findViewById(R.id.accent_color_8).setOnClickListener(this);
        view.findViewById(R.id.accent_color_9).setOnClickListener(this);
        view.findViewById(R.id.accent_color_10).setOnClickListener(this);
        view.findViewById(R.id.accent_color_11).setOnClickListener(this);
        view.findViewById(R.id.accent_color_12).setOnClickListener(this);
        view.findViewById(R.id.accent_color_13).setOnClickListener(this);
        view.findViewById(R.id.accent_color_14).setOnClickListener(this);
        view.findViewById(R.id.accent_color_15).setOnClickListener(this);
        view.findViewById(R.id.accent_color_16).setOnClickListener(this);
        view.findViewById(R.id.mode_day).setOnClickListener(this);
        view.findViewById(R.id.mode_old).setOnClickListener(this);
        view.findViewById(R.id.mode_night).setOnClickListener(this);
        view.findViewById(R.id.mode_pink).setOnClickListener(this);
        view.findViewById(R.id.mode_frost).setOnClickListener(this);
        view.findViewById(R.id.mode_dark_blue).setOnClickListener(this);
        view.findViewById(R.id.mode_darkest_dark).setOnClickListener(this);
        view.findViewById(R.id.accent_color_17).setOnClickListener(this);
        view.findViewById(R.id.accent_color_18).setOnClickListener(this);
        view.findViewById(R.id.accent_color_19).setOnClickListener(this);
        view.findViewById(R.id.accent_color_20).setOnClickListener(this);
        view.findViewById(R.id.accent_color_21).setOnClickListener(this);
        view.findViewById(R.id.accent_color_22).setOnClickListener(this);
        view.findViewById(R.id.accent_color_23).setOnClickListener(this);
        view.findViewById(R.id.accent_color_24).setOnClickListener(this);
        hideKeyboard(getNonNullActivity());
        // Tinting runs last, after all the views the tint arrays name have been looked up in the
        // inflated layout.
        legacy();
        return view;
    }

    /**
     * Handles the finish action by saving the pending choice and recreating the host activity; any
     * other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_finish) {
            // All three values are saved together, so a choice made but not finished is lost when
            // the dialog closes.
            setBaseColor(baseColor);
            setAccentColor(accentColor);
            setMode(mode);
            // The toast is only built here; it is handed to AdPresenter below as the ad-closed
            // listener instead of being shown directly.
            final Toast toast = Toast.makeText(getNonNullActivity(), getString(R.string.notify_changed, getString(R.string.object_theme)), Toast.LENGTH_SHORT);
            // Sends the chosen indices as one analytics string, for example "Base: 3, accent: 5,
            // mode: 1".
            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "theme", "Base: " + baseColor + ", accent: " + accentColor + ", mode: " + mode);
            // The dialog is finished before the activity is recreated, and the application's
            // userTheme field is set to null right after.
            finish();
            ((BaseApp) getNonNullActivity().getApplication()).userTheme = null;
            // The flag is set before recreate so it is already in place when the activity comes
            // back.
            DialogPinLock.ignoreNextLock = true;
            // recreate rebuilds the activity, which is what makes the saved theme visible.
            getNonNullActivity().recreate();
            // The action bar title is reset to the settings title after this dialog's own title
            // was shown.
            ActionBar supportActionBar = ((AppCompatActivity) getNonNullActivity()).getSupportActionBar();
            if (supportActionBar != null) supportActionBar.setTitle(getString(R.string.settings_title));

            // The toast is registered before the interstitial ad is loaded.
            AdPresenter.Companion.setAdClosedNotifyListener(toast);
            AdPresenter.Companion.loadInterstitialAd(getNonNullActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the subscription on every resume so the swatches match the current state, for example
     * after the user subscribes from the locked-swatch dialog and comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The check needs dialogSettings; when it is null the swatches stay as onCreateView left
        // them, all unlocked.
        if (dialogSettings != null) {
            // Both callbacks act only when the lock state would actually change, so repeated
            // results do not rebuild the swatch listeners or icons.
            OnCompleteListener completeListener = new OnCompleteListener() {
                @Override
                public void onCompleted() {
                    // A confirmed subscription unlocks the swatches and then calls checkTheme
                    // again.
                    if (isLocked) {
                        lock(false);
                        isLocked = false;
                        checkTheme();
                    }
                }

                @Override
                public void onFailed() {
                    // A failed check locks the premium swatches; since isLocked starts false, the
                    // first failure after creation always locks.
                    if (!isLocked) {
                        lock(true);
                        isLocked = true;
                        checkTheme();
                    }
                }
            };
            // The listener gets onCompleted or onFailed depending on the subscription result.
            BillingUtilities.Companion.doIfSubscribed(getNonNullActivity(), dialogSettings, completeListener);
        }
    }
}
