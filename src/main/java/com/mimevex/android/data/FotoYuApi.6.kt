package com.mimevex.android.data

import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the FotoYuApi object: the helpers that rank trees against a
// search query and that pick account details, identity objects and photo URLs out of JSON.
// Members used here that are declared in other parts:
// class Account
// class Tree
object FotoYuApi {
    /**
     * Returns only the trees that match the query, best tier first. Tiers: exact name 10000,
     * prefix 9000, substring 8000, all tokens found 7000, match ignoring spaces 6000.
     */
    private fun rankTrees(items: List<Tree>, query: String): List<Tree> {
        val normalizedQuery = normalize(query)
        val queryTokens = normalizedQuery
            .split(" ")
            .filter { it.isNotBlank() }

        return items
            .asSequence()
            .map { tree ->
                val name = normalize(tree.name)

                // With an empty or all-symbol query, normalizedQuery is "" and startsWith("") is
                // true, so every tree scores 9000 (10000 for a blank name) and none is filtered
                // out.
                val score = when {
                    name == normalizedQuery -> 10000
                    name.startsWith(normalizedQuery) -> 9000
                    name.contains(normalizedQuery) -> 8000
                    // Each query token must occur inside some word of the name, in any order.
                    // Example: query "tre ol" against "oak tree old" fails the plain contains
                    // check but matches here for 7000.
                    queryTokens.isNotEmpty() && queryTokens.all { token ->
                        name.split(" ").any { word ->
                            word.startsWith(token) || word.contains(token)
                        }
                    } -> 7000
                    // Spaces are ignored on both sides, so query "oakt ree" still finds "oak tree"
                    // for 6000 even though no single word contains "oakt".
                    compactAlphaNumeric(name).contains(compactAlphaNumeric(normalizedQuery)) -> 6000
                    else -> -1
                }

                tree to score
            }
            .filter { (_, score) -> score >= 0 }
            .sortedWith(
                compareByDescending<Pair<Tree, Int>> { (_, score) ->
                    score
                }.thenBy { (tree, _) ->
                    tree.name.lowercase(Locale.getDefault()).ifBlank { "tanpa nama" }
                }
            )
            .map { (tree, _) -> tree }
            .toList()
    }

    private fun normalize(value: String): String {
        // NFD splits accented letters into base letter plus mark, so dropping \p{M} turns
        // "Café-Brûlé" into "cafe brule". Lowercasing happens before the [^a-z0-9] filter so
        // capitals survive. Letters outside a-z, such as non-Latin scripts, become spaces.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
            .lowercase(Locale.getDefault())
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
    }

    private fun compactAlphaNumeric(value: String): String {
        return value.replace(Regex("[^a-z0-9]"), "")
    }

    private fun find(obj: JSONObject?, vararg keys: String): String? {
        obj ?: return null
        for (k in keys) {
            val v = obj.optString(k, "").trim()
            // A JSON null can come back from optString as the text "null", so that text is treated
            // as missing too. Non-string values such as numbers come back as their text form.
            if (v.isNotEmpty() && v != "null") return v
        }
        return null
    }

    private fun parseAccount(obj: JSONObject?): Account? {
        if (obj == null) return null

        // The first wrapper present is used as data. Every field below still falls back to the
        // whole obj, so one Account may combine values from different levels.
        val data = obj.optJSONObject("member")
            ?: obj.optJSONObject("user")
            ?: obj.optJSONObject("profile")
            ?: obj.optJSONObject("account")
            ?: findProfileIdentityObject(obj)
            ?: obj

        val username = find(
            data,
            "username",
            "user_name",
            "userName",
            "handle"
        ) ?: find(
            obj,
            "username",
            "user_name",
            "userName",
            "handle"
        ) ?: ""

        val email = find(
            data,
            "email",
            "email_address",
            "emailAddress"
        ) ?: find(
            obj,
            "email",
            "email_address",
            "emailAddress"
        ) ?: ""

        val fullName = find(
            data,
            "full_name",
            "fullName",
            "name",
            "display_name",
            "displayName"
        ) ?: find(
            obj,
            "full_name",
            "fullName",
            "name",
            "display_name",
            "displayName"
        ) ?: ""

        val nickname = find(
            data,
            "nickname",
            "nick_name",
            "nickName"
        ) ?: find(
            obj,
            "nickname",
            "nick_name",
            "nickName"
        ) ?: ""

        // Any photo under data is preferred. Searching obj may descend into other branches and
        // return a different image.
        val photo = findProfilePhoto(data).ifBlank {
            findProfilePhoto(obj)
        }

        val backgroundPhoto = find(
            data,
            "background_photo",
            "backgroundPhoto",
            "background_photo_url",
            "backgroundPhotoUrl"
        ) ?: find(
            obj,
            "background_photo",
            "backgroundPhoto",
            "background_photo_url",
            "backgroundPhotoUrl"
        ) ?: ""

        // Precedence: data.is_verified, then data.verified, then obj.is_verified, then
        // obj.verified, then false. When data is obj, the same keys are simply read twice.
        val isVerified = data.optBoolean(
            "is_verified",
            data.optBoolean(
                "verified",
                obj.optBoolean(
                    "is_verified",
                    obj.optBoolean("verified", false)
                )
            )
        )

        val location = find(
            data,
            "location",
            "location_name",
            "city"
        ) ?: find(
            obj,
            "location",
            "location_name",
            "city"
        ) ?: ""

        val currencyId = find(
            data,
            "currency_id",
            "currencyID",
            "currency"
        ) ?: find(
            obj,
            "currency_id",
            "currencyID",
            "currency"
        ) ?: ""

        // Nickname, location, currency, background photo and the verified flag alone are not
        // enough to make an Account. At least one of the four identifying fields must be present.
        if (
            username.isBlank() &&
            email.isBlank() &&
            fullName.isBlank() &&
            photo.isBlank()
        ) {
            return null
        }

        return Account(
            username = username,
            email = email,
            fullName = fullName,
            nickname = nickname,
            photo = photo,
            backgroundPhoto = backgroundPhoto,
            isVerified = isVerified,
            location = location,
            currencyId = currencyId
        )
    }

    private fun findProfileIdentityObject(
        obj: JSONObject?,
        depth: Int = 0
    ): JSONObject? {
        // Depth 0 through 7 is searched. This bounds recursion on deeply nested or very wide
        // payloads.
        if (obj == null || depth > 7) return null

        val strongIdentityKeys = arrayOf(
            "username",
            "user_name",
            "userName",
            "email",
            "email_address",
            "emailAddress",
            "full_name",
            "fullName",
            "display_name",
            "displayName"
        )

        // Only identifying keys count here. A bare "name" is left out, so objects like trees or
        // events are not mistaken for the profile.
        if (
            strongIdentityKeys.any { key ->
                obj.optString(key, "").trim().isNotBlank() &&
                    obj.optString(key, "").trim() != "null"
            }
        ) {
            return obj
        }

        val commonWrappers = arrayOf(
            "member",
            "user",
            "profile",
            "account",
            "data",
            "result",
            "payload",
            "response",
            "user_info",
            "userInfo",
            "user_data",
            "userData",
            "member_info",
            "memberInfo",
            "member_data",
            "memberData",
            "profile_data",
            "profileData",
            "user_profile",
            "userProfile",
            "profile_info",
            "profileInfo",
            "attributes",
            "details",
            "dataValues",
            "data_values"
        )

        // Known wrapper keys are tried first and in this order, so a profile under "member" wins
        // over one found under an arbitrary key later.
        for (key in commonWrappers) {
            val found = findProfileIdentityObject(
                obj.optJSONObject(key),
                depth + 1
            )

            if (found != null) return found
        }

        val ignoredKeyMarkers = listOf(
            "background",
            "cover",
            "banner",
            "tree",
            "event",
            "gallery",
            "post",
            "image",
            "photo",
            "avatar"
        )

        val keys = obj.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val normalizedKey = key.lowercase(Locale.US)

            // The match is a case-insensitive substring, so keys like "userAvatar" or "treeList"
            // are skipped as well as exact names.
            if (ignoredKeyMarkers.any {
                    normalizedKey.contains(it)
                }
            ) {
                continue
            }

            val value = obj.opt(key)

            when (value) {
                is JSONObject -> {
                    val found = findProfileIdentityObject(value, depth + 1)
                    if (found != null) return found
                }

                is JSONArray -> {
                    for (i in 0 until value.length()) {
                        // Non-object array items give null here, and the call returns null at once
                        // for them.
                        val item = value.optJSONObject(i)
                        val found = findProfileIdentityObject(item, depth + 1)
                        if (found != null) return found
                    }
                }
            }
        }

        return null
    }

    private fun findProfilePhoto(obj: JSONObject?, depth: Int = 0): String {
        // Returns "" rather than null when nothing is found, so callers chain with ifBlank.
        if (obj == null || depth > 7) return ""

        val photoKeys = arrayOf(
            "photo",
            "photo_url",
            "photoUrl",
            "avatar",
            "avatar_url",
            "avatarUrl",
            "profile_photo_url",
            "profilePhotoUrl",
            "profile_photo",
            "profilePhoto",
            "profile_photo_path",
            "profilePhotoPath",
            "profile_pic_url",
            "profilePicUrl",
            "profile_avatar",
            "profileAvatar",
            "profile_avatar_url",
            "profileAvatarUrl",
            "profile_photo_original",
            "profilePhotoOriginal",
            "photo_original",
            "photoOriginal",
            "avatarURL",
            "avatar_uri",
            "avatarUri",
            "profile_image_url",
            "profileImageUrl",
            "profile_image",
            "profileImage",
            "profile_img",
            "profileImg",
            "profile_picture_url",
            "profilePictureUrl",
            "profile_picture",
            "profilePicture",
            "profile_pic",
            "profilePic",
            "photo_profile",
            "photoProfile",
            "photoProfileUrl",
            "user_photo",
            "userPhoto",
            "userImage",
            "userImageUrl",
            "picture_url",
            "pictureUrl",
            "picture_path",
            "picturePath",
            "picture",
            "avatar_path",
            "avatarPath",
            "avatar_file",
            "avatarFile",
            "avatar_url_path",
            "avatarUrlPath",
            "image_url",
            "imageUrl",
            "image_path",
            "imagePath",
            "profile_image_path",
            "profileImagePath",
            "image",
            "img",
            "avatar_image",
            "avatarImage",
            "avatar_image_url",
            "avatarImageUrl",
            "user_avatar",
            "userAvatar",
            "member_photo",
            "memberPhoto",
            "user_picture",
            "userPicture",
            "photo_uri",
            "photoUri",
            "profile_icon",
            "profileIcon",
            "user_icon",
            "userIcon",
            "picture_data",
            "pictureData"
        )

        val nestedUrlKeys = arrayOf(
            "original_url",
            "originalUrl",
            "original",
            "full_url",
            "fullUrl",
            "large_url",
            "largeUrl",
            "large",
            "url",
            "secure_url",
            "secureUrl",
            "src",
            "path",
            "medium_url",
            "mediumUrl",
            "medium",
            "thumbnail_url",
            "thumbnailUrl",
            "thumbnail",
            "small_url",
            "smallUrl",
            "small",
            "default"
        )

        // photoKeys is in priority order. The first key with a usable value wins, even if a later
        // key holds a better URL.
        for (key in photoKeys) {
            if (!obj.has(key) || obj.isNull(key)) continue

            val value = obj.opt(key)

            when (value) {
                is String -> {
                    val text = value.trim()

                    // A value that looks like embedded JSON is parsed, first as an object and then
                    // as an array. If neither parse yields a photo, the raw text is not returned
                    // and the next key is tried.
                    if (text.startsWith("{") || text.startsWith("[")) {
                        val parsedObject = runCatching {
                            JSONObject(text)
                        }.getOrNull()

                        if (parsedObject != null) {
                            val nestedPhoto = findProfilePhoto(
                                parsedObject,
                                depth + 1
                            )

                            if (nestedPhoto.isNotBlank()) return nestedPhoto
                        }

                        val parsedArray = runCatching {
                            JSONArray(text)
                        }.getOrNull()

                        if (parsedArray != null) {
                            for (i in 0 until parsedArray.length()) {
                                val nestedPhoto = findProfilePhoto(
                                    parsedArray.optJSONObject(i),
                                    depth + 1
                                )

                                if (nestedPhoto.isNotBlank()) return nestedPhoto
                            }
                        }
                    } else if (
                        text.isNotBlank() &&
                        text != "null" &&
                        text != "{}"
                    ) {
                        return text
                    }
                }

                is JSONObject -> {
                    // Nested URL keys run from the largest image down to the smallest, so an
                    // object holding both "original" and "thumbnail" yields the original.
                    for (nestedKey in nestedUrlKeys) {
                        val url = value.optString(nestedKey, "").trim()

                        if (url.isNotBlank() && url != "null") {
                            return url
                        }
                    }

                    val nestedPhoto = findProfilePhoto(
                        value,
                        depth + 1
                    )

                    if (nestedPhoto.isNotBlank()) return nestedPhoto
                }

                is JSONArray -> {
                    for (i in 0 until value.length()) {
                        val item = value.opt(i)

                        when (item) {
                            is String -> {
                                val text = item.trim()

                                if (text.isNotBlank() && text != "null") {
                                    return text
                                }
                            }

                            is JSONObject -> {
                                for (nestedKey in nestedUrlKeys) {
                                    val url = item.optString(nestedKey, "").trim()

                                    if (url.isNotBlank() && url != "null") {
                                        return url
                                    }
                                }

                                val nestedPhoto = findProfilePhoto(
                                    item,
                                    depth + 1
                                )

                                if (nestedPhoto.isNotBlank()) return nestedPhoto
                            }
                        }
                    }
                }
            }
        }

        val nestedObjectKeys = arrayOf(
            "member",
            "user",
            "profile",
            "account",
            "data",
            "result",
            "payload",
            "response",
            "user_info",
            "userInfo",
            "user_data",
            "userData",
            "member_info",
            "memberInfo",
            "member_data",
            "memberData",
            "profile_data",
            "profileData",
            "user_profile",
            "userProfile",
            "profile_info",
            "profileInfo",
            "attributes",
            "details",
            "dataValues",
            "data_values"
        )

        for (key in nestedObjectKeys) {
            val photo = findProfilePhoto(
                obj.optJSONObject(key),
                depth + 1
            )

            if (photo.isNotBlank()) return photo
        }

        // Unlike the identity search, photo, image and avatar are not excluded, because such keys
        // may hold the photo. Background, cover and banner keys are skipped so a header image is
        // never taken as the profile photo.
        val ignoredKeyMarkers = listOf(
            "background",
            "cover",
            "banner",
            "tree",
            "event",
            "gallery",
            "post"
        )

        val dynamicKeys = obj.keys()

        while (dynamicKeys.hasNext()) {
            val key = dynamicKeys.next()
            val normalizedKey = key.lowercase(Locale.US)

            if (ignoredKeyMarkers.any {
                    normalizedKey.contains(it)
                }
            ) {
                continue
            }

            val value = obj.opt(key)

            when (value) {
                is JSONObject -> {
                    val photo = findProfilePhoto(
                        value,
                        depth + 1
                    )

                    if (photo.isNotBlank()) return photo
                }

                is JSONArray -> {
                    for (i in 0 until value.length()) {
                        val photo = findProfilePhoto(
                            value.optJSONObject(i),
                            depth + 1
                        )

                        if (photo.isNotBlank()) return photo
                    }
                }
            }
        }

        return ""
    }
}
