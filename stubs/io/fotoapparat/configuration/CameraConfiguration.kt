// Stand-in for Fotoapparat's CameraConfiguration (library not served here): the selectors a
// camera is set up with. The stand-in camera has fixed settings, so they are accepted and not
// kept.
package io.fotoapparat.configuration

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.preview.FrameProcessor

class CameraConfiguration private constructor() {

    class Builder {
        fun flash(selector: Iterable<Flash>.() -> Flash?) = this
        fun focusMode(selector: Iterable<FocusMode>.() -> FocusMode?) = this
        fun photoResolution(selector: Iterable<Resolution>.() -> Resolution?) = this
        fun previewFpsRange(selector: Iterable<FpsRange>.() -> FpsRange?) = this
        fun sensorSensitivity(selector: Iterable<Int>.() -> Int?) = this
        fun frameProcessor(frameProcessor: FrameProcessor) = this
        fun build() = CameraConfiguration()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
