/*
 * Adds a tiebreak to another comparator: only when it returns 0 are the entries' String keys
 * compared, lowercased with Locale.US.
 */
package com.mimevex.android.data

import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

private class ThenByKeyIgnoreCase<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        return if (first != 0) first else {
            // Example: keys "Apple" and "apple" both become "apple", so the result stays 0.
            val left = (a as Map.Entry<String, *>).key.lowercase(Locale.US)
            val right = (b as Map.Entry<String, *>).key.lowercase(Locale.US)
            compareValues(left, right)
        }
    }
}
