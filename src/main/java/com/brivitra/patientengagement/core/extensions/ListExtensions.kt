/*
 * Clears the sub-list view before the last element, trimming the backing list in place.
 */
package com.brivitra.patientengagement.core.extensions

/** Removes every element but the last; an empty list stays empty. */
fun <T> MutableList<T>.removeAllButLast() {
    if (size > 1) {
        subList(0, size - 1).clear()
    }
}
