// Stand-in for ArcAnimator's Side (com.github.asyl.animation:arcanimator, not served here; used by
// material-sheet-fab): which side of the straight path the arc bends to.
package io.codetail.animation.arcanimator;

public enum Side { LEFT, RIGHT }
