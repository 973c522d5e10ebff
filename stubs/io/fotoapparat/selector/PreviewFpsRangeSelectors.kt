// Stand-in for Fotoapparat's preview frame rate selectors (library not served here).
package io.fotoapparat.selector

import io.fotoapparat.parameter.FpsRange

fun highestFps(): Iterable<FpsRange>.() -> FpsRange? = { maxWithOrNull(compareBy({ it.max }, { it.min })) }
