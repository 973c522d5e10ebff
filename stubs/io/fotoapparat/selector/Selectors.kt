// Stand-in for Fotoapparat's Selectors (library not served here): a selector picks one of the
// values a camera offers, or null.
package io.fotoapparat.selector

/** The first of the selectors that picks anything. */
fun <T> firstAvailable(vararg functions: Iterable<T>.() -> T?): Iterable<T>.() -> T? =
    { functions.asSequence().mapNotNull { it(this) }.firstOrNull() }

internal fun <T> single(value: T): Iterable<T>.() -> T? = { firstOrNull { it == value } }
