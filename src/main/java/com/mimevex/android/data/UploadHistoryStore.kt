/*
 * Keeps a per-owner history of finished uploads in SharedPreferences as one JSON array, limited to
 * terminal statuses no older than 35 days. recordAll merges incoming items into the stored rows by
 * id and keeps the one with the newer updatedAt. all() reads the rows, drops any that have
 * expired, and writes the pruned list back before returning it newest first. One companion lock is
 * shared by every instance, so each read-modify-write runs whole, and readLocked and writeLocked
 * must only be called while holding it.
 */
package com.mimevex.android.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * ownerKey decides which items recordAll accepts, and it is the fallback owner for stored rows
 * that have no ownerKey field.
 */
class UploadHistoryStore(context: Context, private val ownerKey: String = "default") {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("mimevex_upload_history", Context.MODE_PRIVATE)
    /**
     * Each owner gets its own key inside the shared preference file, so instances for different
     * owners never overwrite each other's rows.
     */
    private val key = "history:$ownerKey"

    fun all(now: Long = System.currentTimeMillis()): List<QueueStore.Item> {
        synchronized(LOCK) {
            val rows = readLocked()
            val cutoff = now - RETENTION_MS
            val filtered = rows.filter {
                // Age is measured from completedAt when it is positive, otherwise from updatedAt.
                // For example, completedAt 0 with updatedAt 36 days before now is dropped.
                it.status in TERMINAL_STATUSES && (it.completedAt.takeIf { value -> value > 0 } ?: it.updatedAt) >= cutoff
            }
            // Reading also persists the pruning, so expired rows do not pile up when recordAll is
            // never called.
            if (filtered.size != rows.size) writeLocked(filtered)
            // Newest first, by completion time (or last update when not completed)
            return filtered.sortedByDescending { it.completedAt.takeIf { value -> value > 0 } ?: it.updatedAt }
        }
    }

    fun record(item: QueueStore.Item) = recordAll(listOf(item))

    fun recordAll(items: List<QueueStore.Item>) {
        synchronized(LOCK) {
            val now = System.currentTimeMillis()
            val cutoff = now - RETENTION_MS
            val existingRows = readLocked()
            // Stored rows are keyed by id, so if the stored array holds several rows with the same
            // id, only the last one survives.
            val existing = existingRows.associateBy { it.id }.toMutableMap()
            items.asSequence()
                .filter { it.ownerKey == ownerKey && it.status in TERMINAL_STATUSES }
                .forEach { item ->
                    val previous = existing[item.id]
                    // On a tie the incoming item wins, so re-recording an item with the same
                    // timestamp replaces the stored copy.
                    if (previous == null || item.updatedAt >= previous.updatedAt) {
                        existing[item.id] = item
                    }
                }
            // Retention is applied again here, so an incoming item already older than 35 days is
            // not kept.
            val merged = existing.values.filter {
                it.status in TERMINAL_STATUSES && (it.completedAt.takeIf { value -> value > 0 } ?: it.updatedAt) >= cutoff
            }
            val existingById = existingRows.associateBy { it.id }
            // A write is needed if rows were added or pruned (size differs), or if any merged row
            // is new or differs in a stored field.
            val changed = existingById.size != merged.size || merged.any { item ->
                val previous = existingById[item.id]
                previous == null || !previous.sameStoredFields(item)
            }
            if (changed) writeLocked(merged)
        }
    }

    /**
     * Compares only the fields writeLocked persists. Other fields are ignored, so re-recording an
     * unchanged item does not trigger a rewrite.
     */
    private fun QueueStore.Item.sameStoredFields(other: QueueStore.Item): Boolean =
        id == other.id &&
            ownerKey == other.ownerKey &&
            uri == other.uri &&
            name == other.name &&
            mediaKind == other.mediaKind &&
            treeName == other.treeName &&
            status == other.status &&
            progress == other.progress &&
            statusText == other.statusText &&
            error == other.error &&
            startedAt == other.startedAt &&
            updatedAt == other.updatedAt &&
            completedAt == other.completedAt &&
            uploadDuration == other.uploadDuration &&
            uploadSessionId == other.uploadSessionId &&
            uploadSessionStartedAt == other.uploadSessionStartedAt

    private fun readLocked(): List<QueueStore.Item> {
        // A missing or unparseable stored string gives an empty history instead of an exception.
        val array = runCatching { JSONArray(prefs.getString(key, "[]") ?: "[]") }.getOrDefault(JSONArray())
        return buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped. A row without a status reads as
                // "Selesai" with progress 100.
                val row = array.optJSONObject(index) ?: continue
                add(QueueStore.Item(
                    row.optString("id"), row.optString("ownerKey", ownerKey),
                    row.optString("uri"), row.optString("name"),
                    row.optString("mediaKind", "photo"), "", "", row.optString("treeName", "Tanpa Event"),
                    status = row.optString("status", "Selesai"), progress = row.optInt("progress", 100),
                    statusText = row.optString("statusText"), error = row.optString("error"),
                    startedAt = row.optLong("startedAt"), updatedAt = row.optLong("updatedAt"),
                    completedAt = row.optLong("completedAt"), uploadDuration = row.optLong("uploadDuration"),
                    uploadSessionId = row.optString("uploadSessionId", ""),
                    uploadSessionStartedAt = row.optLong("uploadSessionStartedAt")
                ))
            }
        }
    }

    private fun writeLocked(items: List<QueueStore.Item>) {
        val array = JSONArray()
        items.forEach { item ->
            JSONObject().apply {
                put("id", item.id); put("ownerKey", item.ownerKey); put("uri", item.uri); put("name", item.name)
                put("mediaKind", item.mediaKind); put("treeName", item.treeName); put("status", item.status)
                put("progress", item.progress); put("statusText", item.statusText); put("error", item.error)
                put("startedAt", item.startedAt); put("updatedAt", item.updatedAt); put("completedAt", item.completedAt)
                put("uploadDuration", item.uploadDuration); put("uploadSessionId", item.uploadSessionId); put("uploadSessionStartedAt", item.uploadSessionStartedAt)
            }.also { array.put(it) }
        }
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next read under the lock sees this write.
        prefs.edit().putString(key, array.toString()).apply()
    }

    companion object {
        /**
         * Belongs to the companion, not to an instance, so all stores in the process serialize on
         * it whatever their owner.
         */
        private val LOCK = Any()
        private val TERMINAL_STATUSES = setOf("Selesai", "Gagal", "Duplikat")
        /**
         * 35 days in milliseconds, which is 3,024,000,000.
         */
        private const val RETENTION_MS = 35L * 24L * 60L * 60L * 1000L
    }
}
