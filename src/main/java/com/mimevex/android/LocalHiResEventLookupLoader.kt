/*
 * A suspend block that returns the owner's local Hi-Res event lookup from
 * loadLocalHiResEventLookup, ignoring its coroutine scope.
 */
package com.mimevex.android

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class LocalHiResEventLookupLoader(
    private val context: Context,
    private val owner: String,
    ) : suspend (CoroutineScope) -> Map<String, String> {
override suspend fun invoke(coroutineScope: CoroutineScope): Map<String, String> =
        loadLocalHiResEventLookup(context, owner)
}
