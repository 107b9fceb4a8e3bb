/*
 * Holds one photographer's ranked row, with sales counts and percentage contribution.
 */
package com.mimevex.android.data

data class RunnerPhotographerRank(
    val rank: Int,
    val photographerName: String,
    val photosSold: Int,
    val transactionCount: Int,
    val contributionPercent: Double
)
