/*
 * Keeps the folder auto-detect state in one private SharedPreferences file: the watched folder, an
 * on/off flag, upload settings, a baseline flag and a set of seen entries. `config` reads every
 * key back into one snapshot and fills in defaults. `saveFolder` and `clearFolder` both reset the
 * baseline and drop the seen set, so each folder choice starts with no history. `seen` and
 * `addSeen` are synchronized on the object, so two `addSeen` calls cannot both read the old set
 * and lose each other's additions. Every write uses `apply`, which updates memory at once and
 * writes to disk later.
 */
package com.mimevex.android.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

object FolderAutoDetectStore {
    /**
     * Read-only snapshot built by `config`. Changes are made through the save, set and clear
     * methods, not by copying this class.
     */
    data class Config(
        val folderUri: String,
        val folderName: String,
        val enabled: Boolean,
        val owner: String,
        val media: String,
        val treeId: String,
        val tagId: String,
        val treeName: String,
        val treeCoverUrl: String,
        val treeEventDate: String,
        val treeProfilePhotoUrl: String,
        val locationJson: String,
        val locationName: String,
        val price: Double,
        val description: String,
        val currencyId: String,
        val profile: String,
        val customPx: Int,
        val quality: Int,
        val rotate: Boolean,
        val exif: Boolean,
        val baselined: Boolean
    )

    private const val PREFS = "mimevex_folder_auto_detect"
    private const val KEY_FOLDER_URI = "folder_uri"
    private const val KEY_FOLDER_NAME = "folder_name"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_BASELINED = "baselined"
    private const val KEY_OWNER = "owner"
    private const val KEY_MEDIA = "media"
    private const val KEY_TREE_ID = "tree_id"
    private const val KEY_TAG_ID = "tag_id"
    private const val KEY_TREE_NAME = "tree_name"
    private const val KEY_TREE_COVER_URL = "tree_cover_url"
    private const val KEY_TREE_EVENT_DATE = "tree_event_date"
    private const val KEY_TREE_PROFILE_PHOTO = "tree_profile_photo_url"
    private const val KEY_LOCATION_JSON = "location_json"
    private const val KEY_LOCATION_NAME = "location_name"
    private const val KEY_PRICE = "price"
    private const val KEY_DESCRIPTION = "description"
    private const val KEY_CURRENCY = "currency"
    private const val KEY_PROFILE = "profile"
    private const val KEY_CUSTOM_PX = "custom_px"
    private const val KEY_QUALITY = "quality"
    private const val KEY_ROTATE = "rotate"
    private const val KEY_EXIF = "exif"
    /**
     * Holds a string set, not a single string; only `seen` and `addSeen` read or write it.
     */
    private const val KEY_SEEN = "seen"

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Defaults when a key is absent: owner "default", media "photo", profile "Standard", customPx
     * 1440, quality 82, and rotate and exif true. A stored blank owner also becomes "default".
     * Price is stored as text, so a value that does not parse falls back to 0.0.
     */
    fun config(context: Context): Config {
        val p = prefs(context)
        return Config(
            folderUri = p.getString(KEY_FOLDER_URI, "").orEmpty(),
            folderName = p.getString(KEY_FOLDER_NAME, "").orEmpty(),
            enabled = p.getBoolean(KEY_ENABLED, false),
            owner = p.getString(KEY_OWNER, "default").orEmpty().ifBlank { "default" },
            media = p.getString(KEY_MEDIA, "photo").orEmpty(),
            treeId = p.getString(KEY_TREE_ID, "").orEmpty(),
            tagId = p.getString(KEY_TAG_ID, "").orEmpty(),
            treeName = p.getString(KEY_TREE_NAME, "").orEmpty(),
            treeCoverUrl = p.getString(KEY_TREE_COVER_URL, "").orEmpty(),
            treeEventDate = p.getString(KEY_TREE_EVENT_DATE, "").orEmpty(),
            treeProfilePhotoUrl = p.getString(KEY_TREE_PROFILE_PHOTO, "").orEmpty(),
            locationJson = p.getString(KEY_LOCATION_JSON, "").orEmpty(),
            locationName = p.getString(KEY_LOCATION_NAME, "").orEmpty(),
            price = p.getString(KEY_PRICE, "0")?.toDoubleOrNull() ?: 0.0,
            description = p.getString(KEY_DESCRIPTION, "").orEmpty(),
            currencyId = p.getString(KEY_CURRENCY, "").orEmpty(),
            profile = p.getString(KEY_PROFILE, "Standard").orEmpty(),
            customPx = p.getInt(KEY_CUSTOM_PX, 1440),
            quality = p.getInt(KEY_QUALITY, 82),
            rotate = p.getBoolean(KEY_ROTATE, true),
            exif = p.getBoolean(KEY_EXIF, true),
            baselined = p.getBoolean(KEY_BASELINED, false)
        )
    }

    /**
     * Also sets baselined to false and removes the seen set, so the new folder is treated as
     * unscanned. The enabled flag and the upload settings are left as they are.
     */
    fun saveFolder(context: Context, uri: Uri, name: String) {
        prefs(context).edit()
            .putString(KEY_FOLDER_URI, uri.toString())
            .putString(KEY_FOLDER_NAME, name)
            .putBoolean(KEY_BASELINED, false)
            .remove(KEY_SEEN)
            .apply()
    }

    /**
     * Renames only. Unlike `saveFolder`, it keeps the baseline and the seen set.
     */
    fun updateFolderName(context: Context, name: String) {
        prefs(context).edit().putString(KEY_FOLDER_NAME, name).apply()
    }

    /**
     * The last four parameters default to "", and those empty strings are written too, so leaving
     * them out erases earlier values. Price is saved with `toString`, for example 12.5 becomes
     * "12.5", which `config` parses back. Folder, enabled, baselined and seen keys are not
     * touched.
     */
    fun saveUploadConfig(
        context: Context,
        owner: String,
        media: String,
        treeId: String,
        tagId: String,
        treeName: String,
        locationJson: String,
        locationName: String,
        price: Double,
        currencyId: String,
        profile: String,
        customPx: Int,
        quality: Int,
        rotate: Boolean,
        exif: Boolean,
        description: String = "",
        treeCoverUrl: String = "",
        treeEventDate: String = "",
        treeProfilePhotoUrl: String = ""
    ) {
        prefs(context).edit()
            .putString(KEY_OWNER, owner)
            .putString(KEY_MEDIA, media)
            .putString(KEY_TREE_ID, treeId)
            .putString(KEY_TAG_ID, tagId)
            .putString(KEY_TREE_NAME, treeName)
            .putString(KEY_TREE_COVER_URL, treeCoverUrl)
            .putString(KEY_TREE_EVENT_DATE, treeEventDate)
            .putString(KEY_TREE_PROFILE_PHOTO, treeProfilePhotoUrl)
            .putString(KEY_LOCATION_JSON, locationJson)
            .putString(KEY_LOCATION_NAME, locationName)
            .putString(KEY_PRICE, price.toString())
            .putString(KEY_DESCRIPTION, description)
            .putString(KEY_CURRENCY, currencyId)
            .putString(KEY_PROFILE, profile)
            .putInt(KEY_CUSTOM_PX, customPx)
            .putInt(KEY_QUALITY, quality)
            .putBoolean(KEY_ROTATE, rotate)
            .putBoolean(KEY_EXIF, exif)
            .apply()
    }

    /**
     * Uses the same owner rule as `config`, so a stored blank owner matches "default". On a match
     * it removes only the tree and location keys; owner, media, price and the other settings stay.
     */
    fun clearSelectedTree(context: Context, owner: String) {
        val p = prefs(context)
        val selectedOwner = p.getString(KEY_OWNER, "default").orEmpty().ifBlank { "default" }
        if (selectedOwner != owner) return
        p.edit()
            .remove(KEY_TREE_ID)
            .remove(KEY_TAG_ID)
            .remove(KEY_TREE_NAME)
            .remove(KEY_TREE_COVER_URL)
            .remove(KEY_TREE_EVENT_DATE)
            .remove(KEY_TREE_PROFILE_PHOTO)
            .remove(KEY_LOCATION_JSON)
            .remove(KEY_LOCATION_NAME)
            .apply()
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun setBaselined(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_BASELINED, value).apply()
    }

    /**
     * Copies the stored set so callers never hold the instance returned by `getStringSet`. Gives
     * an empty set when the key is absent.
     */
    @Synchronized
    fun seen(context: Context): Set<String> {
        return prefs(context).getStringSet(KEY_SEEN, emptySet())?.toSet() ?: emptySet()
    }

    @Synchronized
    fun addSeen(context: Context, values: Collection<String>) {
        // Skips the disk write when there is nothing to add.
        if (values.isEmpty()) return
        // `toMutableSet` gives an insertion-ordered set, so new values sit after the stored ones.
        // The trim then keeps the newest values and drops older entries in the stored set's
        // iteration order. Example: 29,990 stored plus 20 new makes 30,010, and the last 25,000
        // are kept.
        val next = seen(context).toMutableSet()
        next.addAll(values)
        // Keep the stored set bounded: once past 30,000 entries, cut it down to 25,000.
        val trimmed = if (next.size > 30_000) next.toList().takeLast(25_000).toSet() else next
        // Stores a new set object rather than changing the one read earlier.
        prefs(context).edit().putStringSet(KEY_SEEN, trimmed).apply()
    }

    /**
     * Also turns the feature off. Upload settings and the owner survive, so picking a folder again
     * reuses them.
     */
    fun clearFolder(context: Context) {
        prefs(context).edit()
            .remove(KEY_FOLDER_URI)
            .remove(KEY_FOLDER_NAME)
            .remove(KEY_BASELINED)
            .remove(KEY_SEEN)
            .putBoolean(KEY_ENABLED, false)
            .apply()
    }

    /**
     * Removes every key, after which `config` returns only the defaults.
     */
    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
