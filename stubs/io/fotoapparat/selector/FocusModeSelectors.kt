// Stand-in for Fotoapparat's focus mode selectors (library not served here).
package io.fotoapparat.selector

import io.fotoapparat.parameter.FocusMode

fun fixed(): Iterable<FocusMode>.() -> FocusMode? = single(FocusMode.Fixed)

fun continuousFocusPicture(): Iterable<FocusMode>.() -> FocusMode? = single(FocusMode.ContinuousFocusPicture)
