package app.util

fun clampLong(range: LongRange, value: Long): Long = value.coerceIn(range)

/**
 * Removes every element the predicate matches; the predicate runs once per element, in order.
 */
fun <T> MutableList<T>.removeMatching(predicate: (T) -> Boolean): Boolean = removeAll(predicate)
