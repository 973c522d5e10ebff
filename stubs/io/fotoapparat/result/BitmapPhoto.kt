// Stand-in for Fotoapparat's BitmapPhoto (library not served here): a taken photo as a Bitmap and
// the clockwise rotation that shows it upright.
package io.fotoapparat.result

import android.graphics.Bitmap

class BitmapPhoto(@JvmField val bitmap: Bitmap, @JvmField val rotationDegrees: Int)
