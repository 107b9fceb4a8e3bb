package com.mimevex.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.GoogleDriveService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

internal class OutcomeCollector(
    private val candidates: List<Pair<DrivePreparedHash, List<DrivePreparedHash>>>,
    private val context: Context,
    private val targetFolder: String,
    private val inventory: Map<String, String>,
    private val accessToken: MutableState<String>
) {
    /** Upload semua kandidat secara paralel di Dispatchers.IO, kembalikan hasil untuk setiap kandidat. */
    suspend fun collect(): List<Triple<DrivePreparedHash, List<DrivePreparedHash>, Result<JSONObject>>> =
        coroutineScope {
            candidates.map { (prepared, sameContent) ->
                async(Dispatchers.IO) {
                    Triple(
                        prepared, sameContent, runCatching {
                            GoogleDriveService.upload(
                                context,
                                accessToken.value,
                                prepared.uri,
                                targetFolder,
                                prepared.contentHash,
                                inventory
                            )
                        }
                    )
                }
            }.awaitAll()
        }
}
