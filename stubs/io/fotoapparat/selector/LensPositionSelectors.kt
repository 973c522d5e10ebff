// Stand-in for Fotoapparat's lens position selectors (library not served here).
package io.fotoapparat.selector

import io.fotoapparat.parameter.LensPosition

fun front(): Iterable<LensPosition>.() -> LensPosition? = single(LensPosition.Front)
