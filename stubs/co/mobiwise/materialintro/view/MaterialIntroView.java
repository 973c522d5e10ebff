// Stand-in for MaterialIntroView (library not served here): a feature hint shown as a pale
// full-window overlay with the info text. A tap removes it, clicks the target when asked to, and
// tells the listener the usage id. Idempotent hints show once per usage id. Shapes, focus and
// animations are not drawn.
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;

public class MaterialIntroView extends TextView {

    private final Activity activity;
    private View target;
    private boolean idempotent;
    private boolean performClick;
    private String usageId;
    private MaterialIntroListener listener;

    private MaterialIntroView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.argb(230, 255, 255, 255));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setPadding(48, 48, 48, 48);
        // Any tap on the overlay dismisses it and, with performClick set, clicks the target; the
        // library clicks the target only when the tap lands on the focus area.
        setOnClickListener(v -> dismiss());
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("material_intro_preferences", Activity.MODE_PRIVATE);
    }

    private void show() {
        if (idempotent && prefs().getBoolean(usageId, false)) return;
        if (usageId != null) prefs().edit().putBoolean(usageId, true).apply();
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (performClick && target != null) target.performClick();
        if (listener != null) listener.onUserClicked(usageId);
    }

    public static class Builder {

        private final MaterialIntroView view;

        public Builder(Activity activity) {
            view = new MaterialIntroView(activity);
        }

        /**
         * The dot, icon, focus, shape and padding settings are ignored here, while the library
         * draws them around the target.
         */
        public Builder enableDotAnimation(boolean enabled) {
            return this;
        }

        public Builder enableIcon(boolean enabled) {
            return this;
        }

        public Builder setFocusGravity(FocusGravity gravity) {
            return this;
        }

        public Builder setFocusType(Focus focus) {
            return this;
        }

        public Builder setIdempotent(boolean idempotent) {
            view.idempotent = idempotent;
            return this;
        }

        /**
         * The delay is ignored and the hint shows at once, while the library waits this many
         * milliseconds before showing it.
         */
        public Builder setDelayMillis(int delay) {
            return this;
        }

        public Builder enableFadeAnimation(boolean enabled) {
            return this;
        }

        /** The overlay always closes on a tap. */
        public Builder dismissOnTouch(boolean dismiss) {
            return this;
        }

        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        public Builder setInfoText(CharSequence text) {
            view.setText(text);
            return this;
        }

        public Builder setShape(ShapeType shape) {
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setTargetPadding(int padding) {
            return this;
        }

        public Builder setTextColor(int color) {
            view.setTextColor(color);
            return this;
        }

        public Builder setUsageId(String id) {
            view.usageId = id;
            return this;
        }

        public Builder setListener(MaterialIntroListener listener) {
            view.listener = listener;
            return this;
        }

        public MaterialIntroView show() {
            view.show();
            return view;
        }
    }
}
