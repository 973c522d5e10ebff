// Stand-in for Fotoapparat's FrameProcessor (library not served here): gets each preview frame.
package io.fotoapparat.preview

interface FrameProcessor {
    fun process(frame: Frame)
}
