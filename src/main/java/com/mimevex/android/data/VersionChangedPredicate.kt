/*
 * Suspending check that returns true whenever the supplied version differs from observedVersion.
 */
package com.mimevex.android.data

internal class VersionChangedPredicate(
    private val observedVersion: Long,
) : suspend (Long) -> Boolean {
    override suspend fun invoke(version: Long): Boolean {
        return version != observedVersion
    }
}
