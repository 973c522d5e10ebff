// Stand-in for Fotoapparat's resolution selectors (library not served here).
package io.fotoapparat.selector

import io.fotoapparat.parameter.Resolution

fun highestResolution(): Iterable<Resolution>.() -> Resolution? = { maxByOrNull { it.area } }
