package com.mimevex.android.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Helpers that look for tree data, tree photos and event dates inside parsed JSON.
object FotoYuApi {
    // An array counts as a tree list when any item carries an identity and a name,
    // parses as a tree, or wraps a nested tree-like object.
    private fun looksLikeTreeArray(array: JSONArray): Boolean {
        // A single qualifying item is enough. Items that are not objects are skipped, and an empty
        // array never qualifies.
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val identityKeys = listOf(
                "tag_id", "tagId", "tagID", "tag_uuid",
                "fototree_id", "fotoTreeId", "tree_id", "treeId", "tree_uuid",
                "uuid", "id"
            )
            val nameKeys = listOf(
                "name", "alias", "title", "label", "display_name", "displayName",
                "tree_name", "treeName", "event_name", "eventName"
            )
            if (identityKeys.any(item::has) && nameKeys.any(item::has)) return true
            if (treeFrom(item) != null) return true
            val nested = listOf("tree", "event", "tag", "data", "fototree", "foto_tree", "attributes", "metadata")
            // An item qualifies just by holding an object under one of these keys, whatever that
            // object contains.
            if (nested.any { item.opt(it) is JSONObject }) return true
        }
        return false
    }

    // Depth-first search for the first tree-like array; preferred list keys are tried first,
    // and string values are parsed as JSON before descending into them.
    private fun walk(
        visited: MutableSet<Any>,
        listKeys: Set<String>,
        value: Any?,
        depth: Int
    ): JSONArray? {
        // Depth is capped at 10, and a value already in visited is not walked again, which stops
        // cycles and repeat work. For strings, an equal string also counts as already seen.
        if (value == null || depth > 10 || !visited.add(value)) return null
        return when (value) {
            is JSONArray -> {
                if (looksLikeTreeArray(value)) return value
                for (i in 0 until value.length()) {
                    walk(visited, listKeys, value.opt(i), depth + 1)?.let { return it }
                }
                null
            }
            is JSONObject -> {
                // The keys are captured once so both passes below go through the same order.
                val keys = value.keys().asSequence().toList()
                // In the first pass only preferred keys are tried. Keys are lowercased and hyphens
                // become underscores, so "Tree-List" matches "tree_list". A camelCase key becomes
                // "treelist" and is not split.
                for (key in keys) {
                    val normalizedKey = key.lowercase(Locale.ROOT).replace("-", "_")
                    if (normalizedKey in listKeys) {
                        val nested = value.opt(key)
                        // A matching array under a preferred key is returned at once, before any
                        // deeper or sibling search.
                        if (nested is JSONArray && looksLikeTreeArray(nested)) return nested
                        val parsed = if (nested is String) parseJsonText(nested) else nested
                        walk(visited, listKeys, parsed, depth + 1)?.let { return it }
                    }
                }
                // The second pass covers every key, including preferred ones. Values reached in
                // the first pass are already in visited, so they are skipped.
                for (key in keys) {
                    val nested = value.opt(key)
                    if (nested is JSONObject || nested is JSONArray) {
                        walk(visited, listKeys, nested, depth + 1)?.let { return it }
                    } else if (nested is String) {
                        val parsed = parseJsonText(nested)
                        walk(visited, listKeys, parsed, depth + 1)?.let { return it }
                    }
                }
                null
            }
            is String -> walk(visited, listKeys, parseJsonText(value), depth + 1)
            else -> null
        }
    }

    private fun treeFrom(o: JSONObject?): Tree? {
        if (o == null) return null
        // The bare "id" is used only when no specific key is found at any nesting depth. For
        // example, {"id":"5","tree":{"tree_id":"9"}} yields "9".
        val id = deepString(o, listOf(
            "tag_id", "tagId", "tagID", "tag_uuid",
            "fototree_id", "fotoTreeId", "tree_id", "treeId", "tree_uuid", "uuid"
        )) ?: deepString(o, listOf("id")) ?: return null
        val name = deepString(o, listOf("name", "alias", "title", "label", "display_name", "displayName", "tree_name", "treeName", "event_name", "eventName")) ?: return null

        val locationValue = o.opt("location")
        val location = when (locationValue) {
            is JSONObject -> locationValue
            is String -> runCatching { JSONObject(locationValue) }.getOrNull()
            else -> null
        }
        val detail = location?.optJSONObject("location")
        // When a location object is present, location_name on the tree is ignored. A location
        // string that fails to parse counts as absent.
        val locationName = if (location != null)
            find(location, "name", "title", "display_name", "displayName", "address", "formatted_address", "formattedAddress", "city", "label")
                ?: find(detail, "name", "title", "display_name", "displayName", "address")
        else find(o, "location_name", "locationName")

        val profilePhotoUrl = findTreePhoto(o)
        val cover = find(
            o,
            "cover_url",
            "coverUrl",
            "image_url",
            "imageUrl",
            "photo_url",
            "photoUrl",
            "thumbnail_url",
            "thumbnailUrl",
            "preview_url",
            "previewUrl",
            "url"
        )
            ?.takeIf { it.isNotBlank() && it != "null" }
            .orEmpty()
        val eventDate = findTreeEventDate(o)

        return Tree(
            id,
            id,
            name,
            find(o, "alias") ?: name,
            find(o, "bio").orEmpty(),
            find(o, "category_name", "categoryName").orEmpty(),
            find(o, "status").orEmpty(),
            o.optDouble("host_fee", 0.0),
            cover.ifBlank { profilePhotoUrl },
            eventDate,
            locationName.orEmpty(),
            location?.toString().orEmpty(),
            profilePhotoUrl
        )
    }

    private fun findTreePhoto(obj: JSONObject?, depth: Int = 0): String {
        if (obj == null || depth > 5) return ""
        val photoKeys = arrayOf(
            "tree_photo_url", "treePhotoUrl",
            "profile_photo_url", "profilePhotoUrl",
            "profile_photo", "profilePhoto",
            "photo_url", "photoUrl",
            "avatar_url", "avatarUrl", "avatar",
            "photo", "picture_url", "pictureUrl", "picture",
            "image_url", "imageUrl", "image",
            "thumbnail_url", "thumbnailUrl",
            "profile_image_url", "profileImageUrl"
        )
        // Keys that hold the actual URL inside a photo object.
        val urlKeys = arrayOf(
            "original_url", "originalUrl",
            "full_url", "fullUrl",
            "large_url", "largeUrl",
            "url", "secure_url", "secureUrl",
            "src", "path",
            "photo_url", "photoUrl",
            "image_url", "imageUrl"
        )
        for (key in photoKeys) {
            // Explicit JSON nulls are skipped like absent keys.
            if (!obj.has(key) || obj.isNull(key)) continue
            val value = obj.opt(key)
            when (value) {
                is String -> {
                    val clean = value.trim()
                    if (clean.isBlank() || clean == "null" || clean == "{}") continue
                    // JSON-looking text is never returned as a URL. If it does not parse as an
                    // object that yields a URL, the next key is tried.
                    if (clean.startsWith("{") || clean.startsWith("[")) {
                        runCatching { JSONObject(clean) }.getOrNull()?.let { nested ->
                            val directUrl = imageUrlFromObject(nested, urlKeys)
                            if (directUrl.isNotBlank()) return directUrl
                            val nestedUrl = findTreePhoto(nested, depth + 1)
                            if (nestedUrl.isNotBlank()) return nestedUrl
                        }
                    } else {
                        // Plain text is returned trimmed but otherwise unchecked.
                        return clean
                    }
                }
                is JSONObject -> {
                    val directUrl = imageUrlFromObject(value, urlKeys)
                    if (directUrl.isNotBlank()) return directUrl
                    val url = findTreePhoto(value, depth + 1)
                    if (url.isNotBlank()) return url
                }
                is JSONArray -> {
                    for (i in 0 until value.length()) {
                        val item = value.opt(i)
                        val url = when (item) {
                            is String -> item.trim()
                            is JSONObject -> imageUrlFromObject(item, urlKeys).ifBlank { findTreePhoto(item, depth + 1) }
                            else -> ""
                        }
                        // Blank entries and the text "null" are skipped, so a later item or key
                        // can still supply a URL.
                        if (url.isNotBlank() && url != "null") return url
                    }
                }
            }
        }
        // Nested containers are searched only after every photo key at this level has failed.
        // Recursion stops past depth 5.
        val nestedKeys = arrayOf("tree", "event", "profile", "photos", "photo", "gallery", "album", "data", "result")
        for (key in nestedKeys) {
            val nested = obj.optJSONObject(key)
                ?: obj.optString(key, "").trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: continue
            val url = findTreePhoto(nested, depth + 1)
            if (url.isNotBlank()) return url
        }
        return ""
    }

    private fun imageUrlFromObject(obj: JSONObject, keys: Array<String>): String {
        for (key in keys) {
            val candidate = obj.optString(key, "").trim()
            // "{}" and "null" count as empty, so the next URL key is tried.
            if (candidate.isNotBlank() && candidate != "null" && candidate != "{}") return candidate
        }
        return ""
    }

    private fun findTreeEventDate(obj: JSONObject?): String {
        if (obj == null) return ""
        val keys = arrayOf(
            "event_start_date", "eventStartDate",
            "event_date", "eventDate",
            "start_date", "startDate",
            "start_at", "startAt",
            "starts_at", "startsAt",
            "start_datetime", "startDateTime",
            "event_start", "eventStart",
            "date_start", "dateStart"
        )
        val direct = find(obj, *keys)
        if (!direct.isNullOrBlank()) return direct
        // Dates are looked up at most one level deep, in these containers only.
        val nestedKeys = arrayOf("event", "event_info", "eventInfo", "details", "metadata", "meta", "tree")
        for (key in nestedKeys) {
            val nested = obj.optJSONObject(key)
                ?: obj.optString(key, "").trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: continue
            val nestedDate = find(nested, *keys)
            if (!nestedDate.isNullOrBlank()) return nestedDate
        }
        return ""
    }

    private fun deepString(source: JSONObject?, keys: List<String>, depth: Int = 0): String? {
        // Recursion stops past depth 6.
        if (source == null || depth > 6) return null
        // A match at the current level always beats any nested match.
        find(source, *keys.toTypedArray())?.let { return it }
        val nestedKeys = listOf("tree", "event", "tag", "fototree", "foto_tree", "profile", "data", "result", "item", "attributes", "metadata")
        for (key in nestedKeys) {
            val nested = source.optJSONObject(key)
                ?: source.optString(key, "").trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: continue
            deepString(nested, keys, depth + 1)?.let { return it }
        }
        return null
    }
}
