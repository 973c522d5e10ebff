// Stand-in for MaterialIntroView's Focus (library not served here): how much of the target the
// hint uncovers.
package co.mobiwise.materialintro.shape;

public enum Focus { MINIMUM }
