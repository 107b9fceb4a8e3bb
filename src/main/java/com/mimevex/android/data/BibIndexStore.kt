/*
 * Keeps a per-owner list of photo records, with their detected BIB candidates and event-sync
 * state, as one JSON array in app-private storage. Each public method reads the whole file through
 * all(), changes the list in memory and writes the full list back through write(), all while
 * holding one lock shared by every instance in the process. The file name is derived from a hash
 * of the normalized owner key, so each owner gets a separate index. A shared-preferences timestamp
 * per owner narrows the recent-only view in search.
 */
package com.mimevex.android.data

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class BibIndexStore(context: Context, private val ownerKey: String) {
	private val appContext = context.applicationContext
	/**
	 * A missing file reads as an empty array, and content that does not parse yields an empty
	 * list. Array entries that are not objects are skipped. The result is sorted newest upload
	 * first, which later writes keep.
	 */
	fun all(): List<BibRecord> = synchronized(DISK_LOCK) {
		val array = runCatching { JSONArray(if (indexFile.isFile) indexFile.readText(Charsets.UTF_8) else "[]") }.getOrDefault(JSONArray())
		(0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::decode) }.sortedByDescending { it.uploadedAt }
	}
	/**
	 * A new id is inserted at the front with status "Menganalisis". For a known id the status is
	 * reset and the message cleared, and each optional argument passed blank keeps the stored
	 * value. For example, sourceRef "" leaves an existing "abc" in place.
	 */
	fun upsertPending(id: String, uri: String, fileName: String, treeName: String, uploadedAt: Long, sourceProvider: String = "", sourceRef: String = "", treeId: String = "", previewUrl: String = "", originalUrl: String = "", runnerEventSlug: String = "", runnerEventName: String = "") {
		synchronized(DISK_LOCK) {
			val records = all().toMutableList()
			val index = records.indexOfFirst { it.id == id }
			val next = BibRecord(id, ownerKey, uri, fileName, treeName, uploadedAt, status = "Menganalisis", sourceProvider = sourceProvider, sourceRef = sourceRef, treeId = treeId, previewUrl = previewUrl, originalUrl = originalUrl, runnerEventSlug = runnerEventSlug, runnerEventName = runnerEventName)
			if (index >= 0) {
				val current = records[index]
				// copy keeps candidates, analyzedAt and the runner sync fields, so a re-upload
				// does not lose earlier results.
				records[index] = current.copy(uri = uri, fileName = fileName, treeName = treeName, uploadedAt = uploadedAt, status = "Menganalisis", message = "", sourceProvider = sourceProvider.ifBlank { current.sourceProvider }, sourceRef = sourceRef.ifBlank { current.sourceRef }, treeId = treeId.ifBlank { current.treeId }, previewUrl = previewUrl.ifBlank { current.previewUrl }, originalUrl = originalUrl.ifBlank { current.originalUrl }, runnerEventSlug = runnerEventSlug.ifBlank { current.runnerEventSlug }, runnerEventName = runnerEventName.ifBlank { current.runnerEventName })
			} else records.add(0, next)
			write(records)
		}
	}
	fun get(id: String): BibRecord? = synchronized(DISK_LOCK) { all().firstOrNull { it.id == id } }
	fun updateRunnerStatus(id: String, status: String, message: String = "") {
		synchronized(DISK_LOCK) {
			// An unknown id rewrites the list unchanged.
			write(all().map { if (it.id == id) it.copy(runnerSyncStatus = status, runnerSyncMessage = message) else it })
		}
	}
	/**
	 * Only a record with no event yet receives the slug, so an existing assignment is never
	 * overwritten. A blank slug returns before touching the disk.
	 */
	fun assignEvent(id: String, slug: String, name: String) {
		if (slug.isBlank()) return
		synchronized(DISK_LOCK) {
			write(
				all().map { record ->
					if (record.id == id && record.runnerEventSlug.isBlank()) {
						record.copy(
							runnerEventSlug = slug,
							runnerEventName = name,
							runnerSyncStatus = "Menunggu sinkronisasi",
							runnerSyncMessage = "Event dipilih dari menu Cari BIB.",
						)
					} else {
						record
					}
				},
			)
		}
	}
	/**
	 * Returns how many records were changed. Only records whose provider is "google_drive" or
	 * "gdrive", ignoring case, and that have no event are changed. With three records, two of them
	 * unassigned Drive photos, the result is 2. When nothing matches, nothing is written.
	 */
	fun assignUnassignedToEvent(slug: String, name: String): Int {
		if (slug.isBlank()) return 0
		synchronized(DISK_LOCK) {
			val records = all()
			var count = 0
			val updated = records.map { record ->
				if (record.runnerEventSlug.isBlank() &&
					record.sourceProvider.lowercase() in setOf("google_drive", "gdrive")
				) {
					count += 1
					record.copy(
						runnerEventSlug = slug,
						runnerEventName = name,
						runnerSyncStatus = "Menunggu sinkronisasi",
						runnerSyncMessage = "Foto Google Drive akan diterbitkan ke Foto Online Event. BIB akan disertakan bila tersedia.",
					)
				} else {
					record
				}
			}
			if (count > 0) write(updated)
			return count
		}
	}
	fun complete(id: String, candidates: List<BibCandidate>, message: String = "") {
		synchronized(DISK_LOCK) {
			write(all().map { record ->
				if (record.id != id) return@map record
				// True for any Drive record already tied to an event, whether or not a BIB is
				// found.
				val drivePhotoWithoutBib = record.sourceProvider.lowercase() in setOf("google_drive", "gdrive") &&
					record.runnerEventSlug.isNotBlank()
				// Only a high-confidence candidate counts, so low-confidence matches still give
				// "Perlu Dicek".
				val hasBib = candidates.any { it.highConfidence }
				record.copy(analyzedAt = System.currentTimeMillis(), status = if (hasBib) "BIB yakin" else "Perlu Dicek", candidates = candidates, message = message.ifBlank {
					// A caller message wins. Otherwise an empty candidate list gets an explanatory
					// text, and a non-empty one gets "".
					if (candidates.isEmpty()) "Nomor BIB belum terbaca. Foto tetap dapat diterbitkan ke Foto Online Event; masukkan koreksi BIB bila diperlukan." else ""
				}, runnerSyncStatus = if (drivePhotoWithoutBib || hasBib) "Menunggu sinkronisasi" else record.runnerSyncStatus, runnerSyncMessage = when {
					// Example: a Drive record with an event and one high-confidence candidate
					// takes this first branch. The same record without one takes the next.
					drivePhotoWithoutBib && hasBib -> "Foto akan diterbitkan ke Foto Online Event beserta kode BIB yang terdeteksi."
					drivePhotoWithoutBib -> "Foto akan diterbitkan ke Foto Online Event tanpa kode BIB."
					hasBib -> "BIB yakin tersedia untuk disinkronkan ke event terpilih."
					else -> record.runnerSyncMessage
				})
			})
		}
	}
	fun markUnavailable(id: String, message: String) {
		// analyzedAt is stamped so the record shows as processed even though no analysis ran.
		synchronized(DISK_LOCK) { write(all().map { if (it.id == id) it.copy(analyzedAt = System.currentTimeMillis(), status = "File tidak tersedia", message = message) else it }) }
	}
	/**
	 * Returns false for input BibCode rejects, for an unknown id, or when the write fails. On
	 * success, all candidates are replaced by one manual candidate with confidence 1 and one
	 * appearance.
	 */
	fun setManualBib(id: String, input: String): Boolean {
		val normalized = BibCode.normalizedUserEntry(input) ?: return false
		synchronized(DISK_LOCK) {
			val current = all()
			if (current.none { it.id == id }) return false
			if (!write(current.map { if (it.id == id) it.copy(analyzedAt = System.currentTimeMillis(), status = "BIB yakin", candidates = listOf(BibCandidate(normalized, "Koreksi manual", 1f, 1)), message = "Nomor BIB dikonfirmasi manual.", runnerSyncStatus = "Menunggu sinkronisasi", runnerSyncMessage = "Koreksi BIB perlu dikirim ulang ke event Runner.") else it })) return false
		}
		return true
	}
	/**
	 * Returns write's success flag.
	 */
	fun remove(id: String) = synchronized(DISK_LOCK) { write(all().filterNot { it.id == id }) }
	/**
	 * No records are removed. Only a timestamp is stored, which search uses as the earliest upload
	 * shown when recentOnly is set.
	 */
	fun clearSuccessfulUploadList() {
		prefs.edit().putLong(recentClearedKey, System.currentTimeMillis()).apply()
	}
	fun search(query: String, treeFilter: String = "Semua", recentOnly: Boolean = false, eventSlug: String = "Semua"): List<BibRecord> = synchronized(DISK_LOCK) {
		// Uses the later of 24 hours ago and the last clear time. If the list was cleared two
		// hours ago, recentOnly shows only the last two hours of uploads.
		val cutoff = max(System.currentTimeMillis() - 24 * 60 * 60 * 1000L, prefs.getLong(recentClearedKey, 0))
		val key = BibCode.searchKey(query)
		all().filter { record ->
			(treeFilter == "Semua" || record.treeName == treeFilter) &&
				(eventSlug == "Semua" || record.runnerEventSlug == eventSlug) && when {
				/**
				 * With a non-blank query, recentOnly is ignored. A record matches when the
				 * normalized key appears inside any candidate BIB, the file name or the tree name.
				 */
				key.isNotBlank() -> record.candidates.any { BibCode.searchKey(it.bibNumber).contains(key) } ||
					BibCode.searchKey(record.fileName).contains(key) ||
					BibCode.searchKey(record.treeName).contains(key)
				else -> !recentOnly || record.uploadedAt >= cutoff
			}
		}.sortedWith(compareBy<BibRecord> {
			// Ranks an exact BIB match at 0, a prefix at 1, a substring at 2, and a match only by
			// file or tree name at 3. With a blank query everything ranks 0, so newest-first order
			// decides. At most 300 results are returned.
			when {
				key.isBlank() -> 0
				it.candidates.any { candidate -> BibCode.searchKey(candidate.bibNumber) == key } -> 0
				it.candidates.any { candidate -> BibCode.searchKey(candidate.bibNumber).startsWith(key) } -> 1
				it.candidates.any { candidate -> BibCode.searchKey(candidate.bibNumber).contains(key) } -> 2
				else -> 3
			}
		}.thenByDescending { it.uploadedAt }).take(300)
	}
	private fun write(records: List<BibRecord>): Boolean {
		val array = JSONArray()
		// Keeps the first record for each id and at most 20,000. Lists built from all() are
		// newest-first, so the oldest uploads are the ones dropped.
		records.distinctBy { it.id }.take(20_000).forEach { record ->
			array.put(JSONObject().apply {
				put("id", record.id); put("ownerKey", record.ownerKey); put("uri", record.uri); put("fileName", record.fileName); put("treeName", record.treeName)
				put("uploadedAt", record.uploadedAt); put("analyzedAt", record.analyzedAt); put("status", record.status); put("message", record.message)
				put("sourceProvider", record.sourceProvider); put("sourceRef", record.sourceRef); put("treeId", record.treeId); put("previewUrl", record.previewUrl); put("originalUrl", record.originalUrl)
				put("runnerEventSlug", record.runnerEventSlug); put("runnerEventName", record.runnerEventName); put("runnerSyncStatus", record.runnerSyncStatus); put("runnerSyncMessage", record.runnerSyncMessage)
				put("candidates", JSONArray().apply {
					record.candidates.forEach { candidate -> put(JSONObject().apply { put("bibNumber", candidate.bibNumber); put("recognizedText", candidate.recognizedText); put("confidence", candidate.confidence); put("appearances", candidate.appearances) }) }
				})
			})
		}
		// Failures are caught here and reported as false.
		return synchronized(DISK_LOCK) {
			runCatching {
				indexFile.parentFile?.mkdirs()
				// The temporary file sits in the same directory, so the move stays on one file
				// system.
				val temp = File(indexFile.parentFile, "${indexFile.name}.tmp")
				// The index is written to a temporary file first, then moved over the real one.
				temp.writeText(array.toString(), Charsets.UTF_8)
				// Falls back to a plain replace where an atomic move is not supported.
				try { Files.move(temp.toPath(), indexFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
				catch (_: Exception) { Files.move(temp.toPath(), indexFile.toPath(), StandardCopyOption.REPLACE_EXISTING) }
			}.isSuccess
		}
	}
	/**
	 * Missing keys fall back to defaults: this store's ownerKey, "Tanpa Event", "Perlu Dicek",
	 * "Belum disinkronkan", confidence 0 and one appearance. Arguments are positional, so their
	 * order must follow BibRecord's constructor.
	 */
	private fun decode(item: JSONObject): BibRecord {
		val candidates = item.optJSONArray("candidates") ?: JSONArray()
		return BibRecord(
			item.optString("id"),
			item.optString("ownerKey", ownerKey), item.optString("uri"), item.optString("fileName"), item.optString("treeName", "Tanpa Event"),
			item.optLong("uploadedAt"), item.optLong("analyzedAt"), item.optString("status", "Perlu Dicek"),
			(0 until candidates.length()).mapNotNull { index ->
				val candidate = candidates.optJSONObject(index) ?: return@mapNotNull null
				BibCandidate(candidate.optString("bibNumber"), candidate.optString("recognizedText"), candidate.optDouble("confidence", 0.0).toFloat(), candidate.optInt("appearances", 1))
			},
			item.optString("message"),
			item.optString("sourceProvider"), item.optString("sourceRef"), item.optString("treeId"), item.optString("previewUrl"), item.optString("originalUrl"),
			item.optString("runnerEventSlug"), item.optString("runnerEventName"), item.optString("runnerSyncStatus", "Belum disinkronkan"), item.optString("runnerSyncMessage"),
		)
	}
	/**
	 * Trimming and lowercasing with Locale.US make " ABC " and "abc" share one index. A blank key
	 * maps to "default".
	 */
	private val normalizedOwner = ownerKey.trim().lowercase(Locale.US).ifBlank { "default" }
	private val prefs = appContext.getSharedPreferences("mimevex_bib_index_settings", Context.MODE_PRIVATE)
	/**
	 * The first 10 digest bytes become 20 hex characters in the file name.
	 */
	private val ownerHash = MessageDigest.getInstance("SHA-256").digest(normalizedOwner.toByteArray(Charsets.UTF_8)).take(10).joinToString("") { "%02x".format(it.toInt() and 0xff) }
	private val indexFile = File(File(appContext.filesDir, "mimevex-bib"), "index-$ownerHash.json")
	private val recentClearedKey = "recent_cleared_at:$normalizedOwner"
	companion object {
		/**
		 * Methods call all() and write() while already holding this lock. JVM monitors are
		 * reentrant, so the nested synchronized blocks do not deadlock.
		 */
		private val DISK_LOCK = Any()
	}
}
