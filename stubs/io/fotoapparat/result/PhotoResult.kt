// Stand-in for Fotoapparat's PhotoResult (library not served here): a taken photo, saved as a JPEG
// file or handed back as a (resized) Bitmap.
package io.fotoapparat.result

import android.graphics.Bitmap
import io.fotoapparat.parameter.Resolution
import java.io.File
import java.io.FileOutputStream

class PhotoResult internal constructor(private val photo: PendingResult<Bitmap>) {

    fun saveToFile(file: File): PendingResult<Unit> = PendingResult {
        FileOutputStream(file).use { photo.get().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        Unit
    }

    fun toBitmap(sizeTransformer: (Resolution) -> Resolution): PendingResult<BitmapPhoto> = PendingResult {
        val bitmap = photo.get()
        val size = sizeTransformer(Resolution(bitmap.width, bitmap.height))
        BitmapPhoto(Bitmap.createScaledBitmap(bitmap, maxOf(size.width, 1), maxOf(size.height, 1), true), 0)
    }
}
