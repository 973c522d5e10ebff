// Stand-in for Fotoapparat (library not served here): there is no camera, so the selectors and
// settings are accepted and not applied, and takePicture() "takes" the image file named by the
// system property fotoapparat.input, or, without one, a 640x480 grey picture.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.PendingResult
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.view.CameraView

class Fotoapparat(context: Context, view: CameraView) {

    fun start() {}

    fun stop() {}

    fun switchTo(lensPosition: Iterable<LensPosition>.() -> LensPosition?, cameraConfiguration: CameraConfiguration) {}

    fun takePicture(): PhotoResult = PhotoResult(PendingResult {
        System.getProperty("fotoapparat.input")?.let { BitmapFactory.decodeFile(it) }
            ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
    })

    companion object {
        @JvmStatic
        fun with(context: Context) = FotoapparatBuilder(context)
    }
}

/** Builds a Fotoapparat for a CameraView; the camera settings are accepted and not applied. */
class FotoapparatBuilder internal constructor(private val context: Context) {
    private var view: CameraView? = null

    fun into(cameraView: CameraView) = apply { view = cameraView }
    fun previewScaleType(scaleType: ScaleType) = this
    fun photoResolution(selector: Iterable<Resolution>.() -> Resolution?) = this
    fun lensPosition(selector: Iterable<LensPosition>.() -> LensPosition?) = this
    fun focusMode(selector: Iterable<FocusMode>.() -> FocusMode?) = this
    fun flash(selector: Iterable<Flash>.() -> Flash?) = this
    fun frameProcessor(frameProcessor: FrameProcessor) = this
    fun previewFpsRange(selector: Iterable<FpsRange>.() -> FpsRange?) = this
    fun sensorSensitivity(selector: Iterable<Int>.() -> Int?) = this
    fun build() = Fotoapparat(context, view ?: throw IllegalStateException("into(CameraView) was not called"))
}
