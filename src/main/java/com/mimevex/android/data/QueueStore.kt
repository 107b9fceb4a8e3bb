/*
 * Keeps a process-wide upload queue of media items in SharedPreferences, with one shared in-memory
 * copy, and gives each QueueStore instance a view filtered by its ownerKey. All instances share
 * one list and one lock held in the companion. Every public mutator takes that lock and reads
 * through currentItems. It then either writes through writeLocked, which updates memory and prefs,
 * or edits the shared list in place, which leaves prefs untouched. Persisted entries keep
 * identity, metadata and session fields, but their status fields are always stored in the freshly
 * queued form. The first construction in a process therefore reloads the queue and recovers
 * Selesai, Gagal and Duplikat outcomes from UploadHistoryStore. Reads purge history entries older
 * than 35 days.
 */
package com.mimevex.android.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Instances hold no queue data of their own. Two stores with different ownerKey values see the
 * same underlying list and filter it differently. The first instance built in a process also
 * claims every stored entry that has no owner.
 */
class QueueStore(
    private val context: Context,
    private val ownerKey: String = "default"
) {
    /**
     * One prefs file and the single "items" key hold a JSON array covering every owner, not just
     * this instance's.
     */
    private val prefs = context.getSharedPreferences("mimevex_queue", Context.MODE_PRIVATE)
    private val key = "items"

    init {
        // The lock and the map are process-wide, so only the first instance constructed in a
        // process performs this load; later instances find the map entry already set.
        synchronized(stateLock) {
            if (sharedQueueState[queueStateKey] == null) {
                // Load the queue once per process and restore terminal statuses from upload history.
                migrateLegacyItemsToOwnerLocked()
                val stored = readFromPrefs()
                val storedOwners = stored.map { it.ownerKey }.filter { it.isNotBlank() }.distinct()
                // History is gathered for every owner present in storage, not only this
                // instance's, because the shared list serves all owners.
                val history = storedOwners.flatMap { owner -> UploadHistoryStore(context, owner).all() }
                val reconciled = restoreTerminalStatuses(stored, history)
                sharedQueueState[queueStateKey] = reconciled
                // Rewrite the stored queue when any entry is not in its freshly queued state.
                val hadTransientCache = stored.any {
                    // persistLocked always writes exactly these values, so any mismatch means the
                    // stored text did not come from persistLocked. The rewrite stores reconciled,
                    // but persistLocked drops its restored statuses, which stay only in memory.
                    !(it.status == "Menunggu" && it.progress == 0 &&
                        it.statusText == "Menunggu proses upload" && it.error.isBlank() &&
                        it.preparedSize == 0L && it.startedAt == 0L && it.completedAt == 0L &&
                        it.uploadDuration == 0L && it.uploadSessionId.isBlank())
                }
                if (hadTransientCache) {
                    persistLocked(reconciled)
                }
            }
        }
    }

    /**
     * Returns the session id and start time that this owner's waiting, preparing, uploading and
     * just-flagged duplicate items should share. The result is written into those items so a
     * running batch and newly added items report under one session.
     */
    fun assignUploadSession(now: Long = System.currentTimeMillis()): Pair<String, Long> {
        synchronized(stateLock) {
            val allItems = currentItems()

            // Reuse the session of an item that is already being prepared or uploaded.
            val active = allItems.firstOrNull {
                it.ownerKey == ownerKey &&
                    it.status in setOf("Menyiapkan", "Uploading") &&
                    it.uploadSessionId.isNotBlank()
            }

            val sessionId = active?.uploadSessionId ?: UUID.randomUUID().toString()
            // Start time falls back in order: the session start, then the item's own startedAt,
            // then now. For example, an active item with uploadSessionStartedAt 0 and startedAt
            // 5000 yields 5000.
            val sessionStartedAt = when {
                active != null && active.uploadSessionStartedAt > 0L -> active.uploadSessionStartedAt
                active != null && active.startedAt > 0L -> active.startedAt
                else -> now
            }

            val updated = allItems.map { item ->
                val queuedInActiveSession = item.status in setOf("Menunggu", "Menyiapkan", "Uploading")
                // Duplikat items with no session start that were updated within the last minute
                // join the session. With now = 1_000_000, updatedAt 940_000 qualifies and 939_999
                // does not.
                val assignedInCurrentCall = item.status == "Duplikat" &&
                    item.uploadSessionStartedAt == 0L &&
                    item.updatedAt >= now - 60_000L

                if (item.ownerKey == ownerKey && (queuedInActiveSession || assignedInCurrentCall)) {
                    item.copy(
                        uploadSessionId = sessionId,
                        uploadSessionStartedAt = sessionStartedAt
                    )
                } else {
                    item
                }
            }

            // Data-class equality compares every field. Re-assigning items that already carry this
            // session therefore counts as no change, and prefs are not rewritten.
            if (updated != allItems) {
                writeLocked(updated)
            }
            return sessionId to sessionStartedAt
        }
    }

    /**
     * Purging runs first and may persist. The result is a new list, so callers cannot edit the
     * shared queue through it. Ties in updatedAt keep insertion order because the sort is stable.
     */
    fun all(): List<Item> {
        synchronized(stateLock) {
            purgeExpiredHistoryLocked(System.currentTimeMillis())
            return currentItems()
                .filter { it.ownerKey == ownerKey }
                .sortedBy { it.updatedAt }
        }
    }

    fun purgeExpiredHistory(now: Long = System.currentTimeMillis()) {
        synchronized(stateLock) {
            purgeExpiredHistoryLocked(now)
        }
    }

    /**
     * Removes this owner's Selesai, Gagal and Duplikat items older than 35 days, which is
     * 3,024,000,000 ms. completedAt is used when set, otherwise updatedAt. Queued and active items
     * are never purged here.
     */
    private fun purgeExpiredHistoryLocked(now: Long) {
        val expiresBefore = now - HISTORY_RETENTION_MS
        val current = currentItems()
        val retained = current.filterNot { item ->
            item.ownerKey == ownerKey &&
                item.status in HISTORY_STATUSES &&
                (if (item.completedAt > 0L) item.completedAt < expiresBefore else item.updatedAt < expiresBefore)
        }
        if (retained.size != current.size) {
            writeLocked(retained)
        }
    }

    /**
     * Items are appended at the end and forced to this store's owner. Ids are not checked for
     * duplicates, so a repeated id leaves two entries that later id lookups both match.
     */
    fun addAll(items: List<Item>) {
        synchronized(stateLock) {
            val current = currentItems().toMutableList()
            current.addAll(items.map { if (it.ownerKey == ownerKey) it else it.copy(ownerKey = ownerKey) })
            writeLocked(current)
        }
    }

    /**
     * Matches by id across all owners and applies change to every entry with that id. The list is
     * written even when no id matches.
     */
    fun update(id: String, change: (Item) -> Item) {
        synchronized(stateLock) {
            val current = currentItems()
            val updated = current.map { if (it.id == id) change(it) else it }
            writeLocked(updated)
        }
    }

    /**
     * Resets this owner's Uploading and Menyiapkan items to waiting and returns how many were
     * reset. The edit is made in place on the shared list without writeLocked, so only memory
     * changes. Session id and completion fields are kept.
     */
    fun returnActiveItemsToWaiting(statusText: String): Int {
        synchronized(stateLock) {
            val current = currentItems()
            val now = System.currentTimeMillis()
            var changed = 0
            current.indices.forEach { index ->
                val item = current[index]
                if (
                    item.ownerKey == ownerKey &&
                    item.status in setOf("Uploading", "Menyiapkan")
                ) {
                    current[index] = item.copy(
                        status = "Menunggu",
                        progress = 0,
                        statusText = statusText,
                        error = "",
                        preparedSize = 0,
                        startedAt = 0L,
                        updatedAt = now
                    )
                    changed += 1
                }
            }
            return changed
        }
    }

    // Changes the in-memory item only; nothing is persisted.
    fun updateVolatile(id: String, change: (Item) -> Item) {
        // Unlike update, this stops at the first entry with the id.
        synchronized(stateLock) {
            val current = currentItems()
            for (index in current.indices) {
                val item = current[index]
                if (item.id == id) {
                    current[index] = change(item)
                    break
                }
            }
        }
    }

    /**
     * Applies uri, name, originalAt and resolveNameFromUri from [items] and persists the queue
     * when anything changed.
     */
    fun updateMetadata(items: List<Item>) {
        synchronized(stateLock) {
            // applyMetadata returns null when nothing differs, which skips the prefs write.
            applyMetadata(currentItems(), items)?.let(::writeLocked)
        }
    }

    /**
     * Same as [updateMetadata], but only changes the in-memory queue.
     */
    fun updateMetadataVolatile(items: List<Item>) {
        synchronized(stateLock) {
            // Edits the shared list in place. A later writeLocked from any method still persists
            // these values, because it saves the whole list.
            if (items.isEmpty()) return
            val metadataById = items.associateBy { it.id }
            val current = currentItems()
            for (index in current.indices) {
                val item = current[index]
                val metadata = metadataById[item.id] ?: continue
                if (item.name == metadata.name &&
                    item.originalAt == metadata.originalAt &&
                    item.resolveNameFromUri == metadata.resolveNameFromUri &&
                    item.uri == metadata.uri
                ) continue
                current[index] = item.copy(
                    uri = metadata.uri,
                    name = metadata.name,
                    originalAt = metadata.originalAt,
                    resolveNameFromUri = metadata.resolveNameFromUri
                )
            }
        }
    }

    /**
     * Returns a new list, or null when items is empty or no matched entry differs in uri, name,
     * originalAt or resolveNameFromUri. Entries whose id is not in items pass through unchanged.
     */
    private fun applyMetadata(current: List<Item>, items: List<Item>): List<Item>? {
        if (items.isEmpty()) return null
        val metadataById = items.associateBy { it.id }
        var changed = false
        val updated = current.map { item ->
            val metadata = metadataById[item.id] ?: return@map item
            if (item.name == metadata.name &&
                item.originalAt == metadata.originalAt &&
                item.resolveNameFromUri == metadata.resolveNameFromUri &&
                item.uri == metadata.uri
            ) item else item.copy(
                uri = metadata.uri,
                name = metadata.name,
                originalAt = metadata.originalAt,
                resolveNameFromUri = metadata.resolveNameFromUri
            ).also { changed = true }
        }
        return updated.takeIf { changed }
    }

    /**
     * Rewrites queued document URIs that lie under the root of [treeUriString] as URIs scoped to
     * that tree. Failed items whose error is a permission denial are put back to waiting.
     * Returns the number of repaired items.
     */
    fun repairUrisForTree(treeUriString: String): Int {
        synchronized(stateLock) {
            // An unparsable string or a non-tree URI repairs nothing and returns 0 without
            // touching the queue.
            val treeUri = runCatching { Uri.parse(treeUriString) }.getOrNull()?.takeIf(DocumentsContract::isTreeUri) ?: return 0
            val treeDocumentId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull().orEmpty()
            if (treeDocumentId.isBlank()) return 0
            val current = currentItems()
            var changedCount = 0
            var changed = false
            val now = System.currentTimeMillis()
            val updated = current.map { item ->
                if (item.ownerKey != ownerKey || item.status == "Selesai" || item.status == "Duplikat") {
                    return@map item
                }
                val oldUri = runCatching { Uri.parse(item.uri) }.getOrNull() ?: return@map item
                // A different authority means a different documents provider, whose ids cannot be
                // resolved under this tree.
                if (oldUri.authority != treeUri.authority) return@map item
                // A URI without a document id yields an empty string. Since treeDocumentId is
                // non-blank, that never matches the root test below.
                val documentId = runCatching { DocumentsContract.getDocumentId(oldUri) }.getOrNull().orEmpty()
                // The trailing slash stops prefix matches. Under tree "primary:DCIM",
                // "primary:DCIM/a.jpg" is inside but "primary:DCIMX/a.jpg" is not. A volume root
                // such as "primary:" already ends in its separator.
                val childPrefix = treeDocumentId.trimEnd('/').let { if (it.endsWith(':')) it else "$it/" }
                val insideRoot = documentId == treeDocumentId || documentId.startsWith(childPrefix)
                if (!insideRoot) return@map item
                // If building fails, the old URI comes back and the next check skips the item. A
                // URI that is already tree-scoped rebuilds to itself and is also not counted.
                val repairedUri = runCatching {
                    DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId).toString()
                }.getOrDefault(item.uri)
                if (repairedUri == item.uri) return@map item
                changed = true
                changedCount += 1
                // Permission failures are recognised only by the text of the stored error message.
                val permissionFailure = item.status == "Gagal" && (
                    item.error.contains("Permission Denial", ignoreCase = true) ||
                        item.error.contains("requires that you obtain access", ignoreCase = true)
                    )
                // Every repaired item gets updatedAt = now. Only permission failures are reset to
                // waiting, with their timing and session cleared. Other items keep their status
                // and only gain the new URI.
                item.copy(
                    uri = repairedUri,
                    status = if (permissionFailure) "Menunggu" else item.status,
                    progress = if (permissionFailure) 0 else item.progress,
                    statusText = if (permissionFailure) "Akses kartu memori diperbaiki • siap diunggah ulang" else item.statusText,
                    error = if (permissionFailure) "" else item.error,
                    preparedSize = if (permissionFailure) 0L else item.preparedSize,
                    startedAt = if (permissionFailure) 0L else item.startedAt,
                    updatedAt = now,
                    completedAt = if (permissionFailure) 0L else item.completedAt,
                    uploadDuration = if (permissionFailure) 0L else item.uploadDuration,
                    uploadSessionId = if (permissionFailure) "" else item.uploadSessionId,
                    uploadSessionStartedAt = if (permissionFailure) 0L else item.uploadSessionStartedAt
                )
            }
            if (changed) writeLocked(updated)
            // The count includes repaired items that were not reset to waiting.
            return changedCount
        }
    }

    /**
     * Same as all, including the purge of expired history.
     */
    fun items(): List<Item> = all()

    /** Puts [item] back to waiting with a fresh progress and no error, for the queue's retry button. */
    fun retry(item: Item) = update(item.id) {
        it.copy(status = "Menunggu", progress = 0, statusText = "Menunggu proses upload", error = "", preparedSize = 0L,
            startedAt = 0L, completedAt = 0L, uploadDuration = 0L, retryCount = 0, updatedAt = System.currentTimeMillis())
    }

    /**
     * Removes by id regardless of owner.
     */
    fun remove(id: String) {
        synchronized(stateLock) {
            writeLocked(currentItems().filter { it.id != id })
        }
    }

    // Intentionally does nothing.
    fun flush() = Unit

    /**
     * Only this owner's Selesai, Gagal and Duplikat items are handed to UploadHistoryStore. Its
     * waiting and active items are dropped without a record, and other owners' items stay.
     */
    fun clear() {
        synchronized(stateLock) {
            val current = currentItems()
            UploadHistoryStore(context, ownerKey).recordAll(
                current.filter { it.ownerKey == ownerKey && it.status in HISTORY_STATUSES }
            )
            writeLocked(current.filterNot { it.ownerKey == ownerKey })
        }
    }

    /**
     * A queued item takes its history entry's outcome only when it is still Menunggu and the
     * history update is at least as new. For example, queued updatedAt 100 with history Selesai at
     * 100 becomes Selesai, but history at 99 leaves it waiting. preparedSize is not copied.
     */
    private fun restoreTerminalStatuses(items: List<Item>, historyItems: List<Item>): MutableList<Item> {
        if (items.isEmpty() || historyItems.isEmpty()) return items.toMutableList()
        val history = historyItems.associateBy { it.id }
        return items.map { queued ->
            val terminal = history[queued.id]
            val newerTerminal = queued.status == "Menunggu" &&
                terminal?.status in HISTORY_STATUSES &&
                terminal!!.updatedAt >= queued.updatedAt
            if (newerTerminal) {
                queued.copy(
                    status = terminal!!.status,
                    progress = terminal.progress,
                    statusText = terminal.statusText,
                    error = terminal.error,
                    startedAt = terminal.startedAt,
                    updatedAt = terminal.updatedAt,
                    completedAt = terminal.completedAt,
                    uploadDuration = terminal.uploadDuration,
                    uploadSessionId = terminal.uploadSessionId,
                    uploadSessionStartedAt = terminal.uploadSessionStartedAt
                )
            } else queued
        }.toMutableList()
    }

    /**
     * Returns the shared list instance itself, not a copy, which is what lets the volatile methods
     * edit in place. If the map entry is missing, it loads from prefs and caches the result.
     */
    private fun currentItems(): MutableList<Item> {
        return sharedQueueState[queueStateKey]
            ?: readFromPrefs().also { sharedQueueState[queueStateKey] = it }
    }

    private fun writeLocked(items: List<Item>) {
        // The copy keeps the caller's list and the shared state from aliasing each other, so a
        // caller mutating its own list afterwards cannot alter the queue.
        val snapshot = items.toMutableList()
        sharedQueueState[queueStateKey] = snapshot
        persistLocked(snapshot)
    }

    /**
     * Identity, metadata, updatedAt, session fields and retryCount are stored as they are. apply()
     * schedules the disk write asynchronously after updating the in-memory prefs.
     */
    private fun persistLocked(items: MutableList<Item>) {
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(JSONObject().apply {
                put("id", item.id)
                put("ownerKey", item.ownerKey)
                put("uri", item.uri)
                put("name", item.name)
                put("mediaKind", item.mediaKind)
                put("treeId", item.treeId)
                put("tagId", item.tagId)
                put("treeName", item.treeName)
                put("locationJson", item.locationJson)
                put("locationName", item.locationName)
                put("price", item.price)
                put("currencyId", item.currencyId)
                put("description", item.description)
                put("profile", item.profile)
                put("customPx", item.customPx)
                put("quality", item.quality)
                put("autoRotate", item.autoRotate)
                put("originalAt", item.originalAt)
                // These status fields are always written in their freshly queued values, whatever
                // the item holds in memory.
                put("status", "Menunggu")
                put("progress", 0)
                put("statusText", "Menunggu proses upload")
                put("error", "")
                put("preparedSize", 0L)
                put("startedAt", 0L)
                put("updatedAt", item.updatedAt)
                put("completedAt", 0L)
                put("uploadDuration", 0L)
                put("uploadSessionId", item.uploadSessionId)
                put("uploadSessionStartedAt", item.uploadSessionStartedAt)
                put("resolveNameFromUri", item.resolveNameFromUri)
                put("retryCount", item.retryCount.coerceAtLeast(0))
            })
        }
        prefs.edit().putString(key, arr.toString()).apply()
    }

    private fun readFromPrefs(): MutableList<Item> {
        // A missing, null or unparsable value reads as an empty queue.
        val arr = runCatching { JSONArray(prefs.getString(key, "[]") ?: "[]") }.getOrElse { JSONArray() }
        return buildList {
        for (i in 0 until arr.length()) {
            // Array elements that are not objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            // A blank owner is treated like a missing one.
            val owner = o.optString("ownerKey", "default").ifBlank { "default" }
            // Defaults mirror Item's defaults. An entry without an id gets a new random id on
            // every read, and one without updatedAt gets the read time.
            add(Item(
                id = o.optString("id", UUID.randomUUID().toString()),
                ownerKey = owner,
                uri = o.optString("uri"),
                name = o.optString("name"),
                mediaKind = o.optString("mediaKind", "photo"),
                treeId = o.optString("treeId"),
                tagId = o.optString("tagId"),
                treeName = o.optString("treeName"),
                locationJson = o.optString("locationJson"),
                locationName = o.optString("locationName"),
                price = o.optDouble("price", 0.0),
                currencyId = o.optString("currencyId"),
                description = o.optString("description", ""),
                profile = o.optString("profile", "Standard"),
                customPx = o.optInt("customPx", 1440),
                quality = o.optInt("quality", 82),
                autoRotate = o.optBoolean("autoRotate", true),
                originalAt = o.optString("originalAt", ""),
                status = o.optString("status", "Menunggu"),
                progress = o.optInt("progress", 0),
                statusText = o.optString("statusText", "Menunggu proses upload"),
                error = o.optString("error"),
                preparedSize = o.optLong("preparedSize", 0L),
                startedAt = o.optLong("startedAt", 0L),
                updatedAt = o.optLong("updatedAt", System.currentTimeMillis()),
                completedAt = o.optLong("completedAt", 0L),
                uploadDuration = o.optLong("uploadDuration", 0L),
                uploadSessionId = o.optString("uploadSessionId", ""),
                uploadSessionStartedAt = o.optLong("uploadSessionStartedAt", 0L),
                resolveNameFromUri = o.optBoolean("resolveNameFromUri", false),
                retryCount = o.optInt("retryCount", 0).coerceAtLeast(0)
            ))
        }
        }.toMutableList()
    }

    /**
     * Writes this instance's ownerKey into stored entries whose owner is missing or blank. It runs
     * only from init of the first instance in a process, on the raw JSON, and saves only when
     * something changed.
     */
    private fun migrateLegacyItemsToOwnerLocked() {
        val raw = prefs.getString(key, "[]") ?: "[]"
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        var changed = false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val hasOwner = o.has("ownerKey") && o.optString("ownerKey").isNotBlank()
            if (!hasOwner) {
                o.put("ownerKey", ownerKey)
                changed = true
            }
        }
        if (changed) {
            prefs.edit().putString(key, arr.toString()).apply()
        }
    }

    /**
     * Status values used here are Menunggu, Menyiapkan and Uploading for queued or active work,
     * and Selesai, Gagal and Duplikat for outcomes kept as history.
     */
    data class Item(
        val id: String = UUID.randomUUID().toString(),
        val ownerKey: String = "default",
        val uri: String,
        val name: String,
        val mediaKind: String = "photo",
        val treeId: String,
        val tagId: String,
        val treeName: String,
        val locationJson: String = "",
        val locationName: String = "",
        val price: Double = 0.0,
        val currencyId: String = "",
        val description: String = "",
        val profile: String = "Standard",
        val customPx: Int = 1440,
        val quality: Int = 82,
        val autoRotate: Boolean = true,
        val originalAt: String = "",
        val status: String = "Menunggu",
        val progress: Int = 0,
        val statusText: String = "Menunggu proses upload",
        val error: String = "",
        val preparedSize: Long = 0L,
        val startedAt: Long = 0L,
        val updatedAt: Long = System.currentTimeMillis(),
        val completedAt: Long = 0L,
        val uploadDuration: Long = 0L,
        val uploadSessionId: String = "",
        val uploadSessionStartedAt: Long = 0L,
        val resolveNameFromUri: Boolean = false,
        val retryCount: Int = 0
    )

    companion object {
        private const val HISTORY_RETENTION_MS = 35L * 24L * 60L * 60L * 1000L
        private const val queueStateKey = "mimevex_queue:items"
        /**
         * Holds a single entry under queueStateKey: the whole queue for every owner.
         */
        private val sharedQueueState = ConcurrentHashMap<String, MutableList<Item>>()
        private val sharedLocks = ConcurrentHashMap<String, Any>()
        /**
         * The key is constant, so every QueueStore in the process synchronizes on this one object.
         */
        private val stateLock: Any = sharedLocks.getOrPut(queueStateKey) { Any() }
        private val HISTORY_STATUSES = setOf("Selesai", "Gagal", "Duplikat")
    }
}
