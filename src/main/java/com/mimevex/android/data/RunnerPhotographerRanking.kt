/*
 * Summarizes paid photo items, their attribution split, the matched runner events and ranked
 * photographer rows, with a diagnostic.
 */
package com.mimevex.android.data

data class RunnerPhotographerRanking(
    val totalPaidPhotoItems: Int,
    val attributedPaidPhotoItems: Int,
    val unattributedPaidPhotoItems: Int,
    val matchedPhotoCount: Int,
    val matchedRunnerEventCount: Int,
    val matchedRunnerEventNames: List<String>,
    val mappingMode: String,
    val diagnostic: String,
    val rows: List<RunnerPhotographerRank>
)
