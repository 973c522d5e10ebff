/*
 * Shows and hides one dependent view for a form answer, fading it in on show. Shows and hides are
 * counted, so with isCheckBoxes set, several checked options keep the view up until each one is
 * undone.
 */
package data;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import mirovan.tpsllc.peiggs.mirovan.R;

public class DataFieldLogic {

    public boolean isLoadingIn = false;
    public boolean isPreloaded = false;
    public boolean isInitial = false;
    public boolean isCheckBoxes = false;
    public View targetView;
    public final String targetValue;

    /**
     * Number of showTargetView calls not yet matched by a hide; for example, two shows and then
     * one hide leave 1, so a checkbox-driven view stays visible.
     */
    private int shownCounter = 0;

    public DataFieldLogic(View targetView, String targetValue) {
        this.targetView = targetView;
        this.targetValue = targetValue;
    }

    // hides the dependent question
    public void hideTargetView() {
        if (targetView != null && !isLoadingIn) {
            if (targetView.getVisibility() == View.VISIBLE) {
                if (shownCounter > 0) {
                    shownCounter --;
                }
                if (shownCounter == 0 || !isCheckBoxes) {
                    targetView.setVisibility(View.GONE);
                }
                targetView.requestFocus(View.FOCUS_UP);
            }
        }
        // isLoadingIn suppresses just one hide: it is cleared here whether or not a hide ran.
        isLoadingIn = false;
    }

    // shows the dependent question
    public void showTargetView(final Context context) {
        if (targetView != null) {
            if (targetView.getVisibility() == View.GONE) {
                targetView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_fade_in));
                targetView.setVisibility(View.VISIBLE);
                if (!isInitial && !isPreloaded) { // avoid focusing while the form is being recreated
                    targetView.requestFocus(); // give focus to the dependent question
                }
            }
            shownCounter ++;
        }
    }
}
