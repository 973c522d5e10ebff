// Stand-in for MaterialIntroView's ShapeType (library not served here): the shape around the
// target.
package co.mobiwise.materialintro.shape;

public enum ShapeType { CIRCLE, RECTANGLE }
