// Stand-in for Fotoapparat's camera parameters (library not served here): the values that the
// selectors choose from and the preview scale type.
package io.fotoapparat.parameter

enum class ScaleType { CenterCrop, CenterInside }

data class Resolution(val width: Int, val height: Int) {
    val area: Int get() = width * height
}

data class FpsRange(val min: Int, val max: Int)

enum class Flash { Off, On, Auto, AutoRedEye, Torch }

enum class FocusMode { Fixed, Auto, ContinuousFocusPicture }

enum class LensPosition { Front, Back }
