/*
 * Builds event names for Hi-Res requests and keeps a per-owner record of seen requests in
 * SharedPreferences as a JSON array. recordHiResEventRequests loads the stored records, adds any
 * new contentId under the event resolved through the upload-history lookup, saves them all back,
 * and returns per-event counts from hiResEventCounts, which reads the same key again.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import com.mimevex.android.data.HiResManager
import com.mimevex.android.data.UploadHistoryStore
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Local file name (lower case, with and without extension) -> FotoTree name from the owner's upload history. */
internal fun loadLocalHiResEventLookup(context: Context, owner: String): Map<String, String> {
    // A failed history read gives an empty lookup rather than an error.
    val rows = runCatching { UploadHistoryStore(context, owner.trim().lowercase(Locale.US)).all() }.getOrDefault(emptyList())
    val out = LinkedHashMap<String, String>()
    for (row in rows) {
        if (row.treeName.isBlank() || row.name.isBlank()) continue
        val name = row.name.trim().lowercase(Locale.US)
        // putIfAbsent means the first history row wins for a duplicate name.
        out.putIfAbsent(name, row.treeName)
        // Example: "IMG_1.JPG" is stored as both "img_1.jpg" and "img_1"; a name with no dot is
        // stored once.
        out.putIfAbsent(name.substringBeforeLast('.'), row.treeName)
    }
    return out
}

internal fun hiResEventName(item: HiResManager.Item, lookup: Map<String, String>): String {
    val name = item.title.trim().lowercase(Locale.US)
    // Tried in order: the item's own eventName, the full title, the title without extension, then
    // the fallback text.
    return item.eventName.ifBlank { lookup[name] ?: lookup[name.substringBeforeLast('.')] ?: "Tanpa Event" }
}

internal fun loadHiResEventRequests(prefs: SharedPreferences): List<HiResEventRequestRecord> {
    // A missing key or malformed JSON yields an empty list.
    val array = runCatching { JSONArray(prefs.getString("event_request_records", "[]")) }.getOrDefault(JSONArray())
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
        HiResEventRequestRecord(it.optString("contentId"), it.optString("eventName"), it.optBoolean("counted", true), it.optLong("lastSeenAt"))
    }
}

internal fun saveHiResEventRequests(prefs: SharedPreferences, records: List<HiResEventRequestRecord>) {
    val array = JSONArray()
    records.forEach {
        array.put(JSONObject().put("contentId", it.contentId).put("eventName", it.eventName).put("counted", it.countedBeyondBaseline).put("lastSeenAt", it.lastSeenAt))
    }
    prefs.edit().putString("event_request_records", array.toString()).apply()
}

/** Per-event count of the unique requests ever seen; a request keeps counting after it is sent. */
internal fun hiResEventCounts(prefs: SharedPreferences): Map<String, Int> =
    loadHiResEventRequests(prefs).filter { it.countedBeyondBaseline }.groupingBy { it.eventName }.eachCount()

/** Records each discovered request once under its event and returns the counts per event. */
internal fun recordHiResEventRequests(prefs: SharedPreferences, items: List<HiResManager.Item>, lookup: Map<String, String>): Map<String, Int> {
    val now = System.currentTimeMillis()
    val records = loadHiResEventRequests(prefs).associateBy { it.contentId }.toMutableMap()
    for (item in items) {
        if (item.contentId.isBlank()) continue
        val known = records[item.contentId]
        // An existing record keeps its original event name and only refreshes lastSeenAt.
        records[item.contentId] = known?.copy(lastSeenAt = now) ?: HiResEventRequestRecord(item.contentId, hiResEventName(item, lookup), true, now)
    }
    saveHiResEventRequests(prefs, records.values.toList())
    // This reload works because apply updates the in-memory preferences at once.
    return hiResEventCounts(prefs)
}
