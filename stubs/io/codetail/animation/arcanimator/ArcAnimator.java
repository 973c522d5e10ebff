// Stand-in for ArcAnimator (com.github.asyl.animation:arcanimator, not served here; used by
// material-sheet-fab to move its FAB): moves a view's centre from where it is to (endX, endY), in
// its parent's coordinates, along an arc of the given degrees (0: a straight line) bent to one
// side. Runs on a nineoldandroids ValueAnimator, whose listeners it takes.
package io.codetail.animation.arcanimator;

import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class ArcAnimator {

    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    private ArcAnimator(View view, float endX, float endY, float degree, Side side) {
        float startX = view.getX() + view.getWidth() / 2f;
        float startY = view.getY() + view.getHeight() / 2f;
        // A quadratic curve whose control point sits off the middle of the path, on the given side.
        float bend = (float) Math.tan(Math.toRadians(degree) / 4) * (side == Side.LEFT ? -1 : 1);
        float controlX = (startX + endX) / 2 - (endY - startY) * bend;
        float controlY = (startY + endY) / 2 + (endX - startX) * bend;
        animator.addUpdateListener(animation -> {
            float t = animation.getAnimatedFraction(), u = 1 - t;
            view.setX(u * u * startX + 2 * u * t * controlX + t * t * endX - view.getWidth() / 2f);
            view.setY(u * u * startY + 2 * u * t * controlY + t * t * endY - view.getHeight() / 2f);
        });
    }

    public static ArcAnimator createArcAnimator(View view, float endX, float endY, float degree, Side side) {
        return new ArcAnimator(view, endX, endY, degree, side);
    }

    public ArcAnimator setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void addListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void start() {
        animator.start();
    }
}
