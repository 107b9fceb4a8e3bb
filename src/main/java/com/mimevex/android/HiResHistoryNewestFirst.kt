/*
 * Orders history entries newest first by comparing b's time against a's.
 */
package com.mimevex.android

import kotlin.comparisons.compareValues

class HiResHistoryNewestFirst : Comparator<HiResHistoryEntry> {
override fun compare(a: HiResHistoryEntry, b: HiResHistoryEntry): Int =
        compareValues(b.time, a.time)
}
