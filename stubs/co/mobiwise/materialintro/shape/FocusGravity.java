// Stand-in for MaterialIntroView's FocusGravity (library not served here): where on the target
// the hint focuses.
package co.mobiwise.materialintro.shape;

public enum FocusGravity { CENTER }
