// Stand-in for Fotoapparat's PendingResult (library not served here): a result worked out on a
// background thread and handed to a WhenDoneListener on the main thread.
package io.fotoapparat.result

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PendingResult<T> internal constructor(work: Callable<T>) {

    private val future = executor.submit(work)

    internal fun get(): T = future.get()

    fun whenDone(listener: WhenDoneListener<T>) {
        executor.execute {
            val result = try {
                future.get()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            Handler(Looper.getMainLooper()).post { listener.whenDone(result) }
        }
    }

    internal companion object {
        val executor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "fotoapparat").apply { isDaemon = true } }
    }
}
