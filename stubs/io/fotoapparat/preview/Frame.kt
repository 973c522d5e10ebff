// Stand-in for Fotoapparat's preview Frame (library not served here): one preview image.
package io.fotoapparat.preview

import io.fotoapparat.parameter.Resolution

class Frame(val size: Resolution, val image: ByteArray, val rotation: Int)
