// Stand-in for Fotoapparat's sensor sensitivity (ISO) selectors (library not served here).
package io.fotoapparat.selector

fun highestSensorSensitivity(): Iterable<Int>.() -> Int? = { maxOrNull() }
