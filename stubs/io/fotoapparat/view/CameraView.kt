// Stand-in for Fotoapparat's CameraView (library not served here): where the preview would show.
// There is no camera preview, so it stays an empty frame.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
