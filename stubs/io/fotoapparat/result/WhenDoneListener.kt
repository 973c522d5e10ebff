// Stand-in for Fotoapparat's WhenDoneListener (library not served here): gets a result on the
// main thread, or null when there is none.
package io.fotoapparat.result

interface WhenDoneListener<in T> {
    fun whenDone(it: T?)
}
