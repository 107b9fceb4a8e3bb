/*
 * Supplies an alpha on demand: 1f when matched and 0f otherwise.
 */
package com.mimevex.android

private class MatchedAlpha(
    private val matched: Boolean,
) : () -> Float {
    override fun invoke(): Float = if (matched) 1f else 0f
}
