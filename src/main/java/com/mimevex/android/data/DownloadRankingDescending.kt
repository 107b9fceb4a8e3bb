/*
 * Sorts map entries by the first element of their Pair value, largest first, because b is passed
 * to compareValues before a.
 */
package com.mimevex.android.data

import java.util.Comparator
import kotlin.comparisons.compareValues

private class DownloadRankingDescending<T> : Comparator<Map.Entry<*, Pair<Comparable<*>, *>>> {
    override fun compare(a: Map.Entry<*, Pair<Comparable<*>, *>>, b: Map.Entry<*, Pair<Comparable<*>, *>>) =
        compareValues(b.value.first, a.value.first)
}
