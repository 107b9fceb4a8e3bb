/*
 * Keeps one downscaled JPEG snapshot of each account's profile photo in app-private storage, named
 * by a truncated SHA-256 of a normalized identity. saveSnapshot skips work while the file is
 * valid, the URL matches and the refresh interval has not passed. Otherwise it shrinks the image
 * to fit the size cap, writes it through a temp file, records the URL and time in preferences, and
 * removes the file kept under the older identity. fileFor falls back to that older file until it
 * is replaced, and prune clears files and metadata for accounts no longer listed.
 */
package com.mimevex.android.data

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * 서버가 내려준 고유한 프로필 이미지 URL을 기준으로 계정별 로컬 스냅샷을 유지한다.
 * 원격 URL은 경로가 바뀌지 않거나 사진이 교체될 때 일정 기간 동일할 수 있으므로 URL만으로 재다운로드를
 * 건너뛰지 않는다. 24시간마다 다시 받아 새 프로필 원본을 자동 반영하되 교체 전까지 기존 파일을 유지한다.
 */
object AccountAvatarStore {
    private const val DIRECTORY = "fotoyu_account_avatars"
    private const val PREFS = "fotoyu_avatar_snapshot_meta"
    /**
     * Upper bound on the snapshot files prune keeps, with the newest modification time first.
     */
    private const val MAX_ACCOUNTS = 3
    /**
     * Longest side in pixels for the first encoding attempt; smaller images are never upscaled.
     */
    private const val MAX_DIMENSION = 512
    /**
     * 256 KiB; encoded bytes and files on disk must be between 1 and this many bytes to count as
     * valid.
     */
    private const val MAX_FILE_BYTES = 256 * 1024
    /** 계정 식별자 하나당 하루에 최대 한 번만 원본 프로필을 새로 받는다. */
    private const val REFRESH_INTERVAL_MS = 24L * 60L * 60L * 1_000L

    /**
     * Returns the canonical path even when no file exists yet, so callers still get a target. The
     * legacy file is returned only while the canonical one is missing. Returns null when the
     * account has neither an email nor a username.
     */
    fun fileFor(context: Context, account: FotoYuApi.Account?): File? {
        val current = canonicalFileFor(context, account) ?: return null
        if (current.isFile) return current

        val legacyIdentity = legacyIdentityFor(account) ?: return current
        val legacy = File(directory(context), "avatar_${sha256(legacyIdentity).take(24)}.jpg")
        return if (legacy.isFile) legacy else current
    }

    private fun canonicalFileFor(context: Context, account: FotoYuApi.Account?): File? {
        val identity = identityFor(account) ?: return null
        return File(directory(context), "avatar_${sha256(identity).take(24)}.jpg")
    }

    fun saveSnapshot(context: Context, account: FotoYuApi.Account?, bitmap: Bitmap, photoUrl: String): File? {
        val identity = identityFor(account) ?: return null
        if (photoUrl.isBlank()) return null
        val destination = canonicalFileFor(context, account) ?: return null
        val metadata = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val identityHash = sha256(identity)
        val now = System.currentTimeMillis()
        // An empty or oversized file forces a rewrite even when the URL and timestamp would allow
        // a skip.
        val hasValidCurrentFile = destination.isFile && destination.length() in 1..MAX_FILE_BYTES.toLong()
        if (hasValidCurrentFile &&
            metadata.getString("url_$identityHash", null) == photoUrl &&
            now - metadata.getLong("saved_at_$identityHash", 0L) < REFRESH_INTERVAL_MS) {
            return destination
        }
        val sourceMax = maxOf(bitmap.width, bitmap.height).coerceAtLeast(1)
        // Example: a 2048x1024 bitmap gives a ratio of 512/2048 = 0.25, so the first try is
        // 512x256. A 300x200 bitmap keeps a ratio of 1 and is encoded at its own size.
        val ratio = minOf(1f, MAX_DIMENSION.toFloat() / sourceMax)
        var width = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        var height = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        // JPEG 품질을 단계적으로 낮추고, 그래도 용량을 넘으면 크기를 줄여 다시 시도한다.
        val bytes = ByteArrayOutputStream().use { output ->
            var encoded: ByteArray? = null
            // Allows six sizes, each cutting both sides to 75%, times four qualities. For example
            // 512x256 becomes 384x192, then 288x144. If all 24 encodings exceed the cap, the
            // method returns null before touching any file.
            for (attempt in 0 until 6) {
                output.reset()
                val scaled = if (width == bitmap.width && height == bitmap.height) bitmap
                    else Bitmap.createScaledBitmap(bitmap, width, height, true)
                try {
                    for (quality in intArrayOf(84, 74, 64, 54)) {
                        output.reset()
                        // A failed compress and an oversized result are treated alike, and the
                        // next lower quality is tried.
                        if (scaled.compress(Bitmap.CompressFormat.JPEG, quality, output) && output.size() <= MAX_FILE_BYTES) {
                            encoded = output.toByteArray()
                            break
                        }
                    }
                } finally {
                    // Only scaled copies made here are recycled, so the caller's bitmap stays
                    // usable.
                    if (scaled !== bitmap && !scaled.isRecycled) scaled.recycle()
                }
                if (encoded != null) break
                width = (width * 0.75f).toInt().coerceAtLeast(1)
                height = (height * 0.75f).toInt().coerceAtLeast(1)
            }
            encoded
        } ?: return null

        val parent = directory(context)
        if (!parent.exists() && !parent.mkdirs()) return null
        // Writing to a sibling .tmp file first keeps the previous snapshot in place until complete
        // bytes exist. prune deletes any leftover .tmp files.
        val temporary = File(parent, "${destination.name}.tmp")
        return try {
            FileOutputStream(temporary).use { output ->
                output.write(bytes)
                output.flush()
            }
            if (!temporary.isFile || temporary.length() !in 1..MAX_FILE_BYTES.toLong()) {
                temporary.delete()
                return null
            }
            // If the rename fails, the bytes are copied over the destination instead and the temp
            // file is removed.
            if (!temporary.renameTo(destination)) {
                temporary.copyTo(destination, overwrite = true)
                temporary.delete()
            }
            // Metadata is recorded only after the file is in place. A failed write therefore never
            // leaves a fresh timestamp that would suppress the next attempt.
            metadata.edit()
                .putString("url_$identityHash", photoUrl)
                .putLong("saved_at_$identityHash", now)
                .apply()
            // 현재 정규 식별자로 저장한 뒤에만 이전 이메일/아이디 키의 잔존 파일을 제거한다.
            legacyIdentityFor(account)?.let { legacyIdentity ->
                val legacyFile = File(parent, "avatar_${sha256(legacyIdentity).take(24)}.jpg")
                // When email or username is blank, or the two are equal, both identities name the
                // same file. This check keeps the new snapshot from being deleted in that case.
                if (legacyFile != destination) legacyFile.delete()
            }
            destination.takeIf { it.isFile && it.length() in 1..MAX_FILE_BYTES.toLong() }
        } catch (e: Exception) {
            // Any exception removes the temp file and reports the failure as null.
            temporary.delete()
            null
        }
    }

    fun prune(context: Context, accounts: Collection<FotoYuApi.Account>) {
        val parent = directory(context)
        val files = parent.listFiles()
            ?.filter { it.isFile && it.name.startsWith("avatar_") && it.name.endsWith(".jpg") }
            ?: return
        // Each listed account keeps whichever file fileFor resolves, canonical or legacy, so a
        // legacy snapshot that has not been migrated yet survives.
        val keepFileNames = accounts.mapNotNull { fileFor(context, it)?.name }.toSet()
        // Among files of listed accounts, only the three most recently modified survive. Every
        // other avatar_*.jpg, including those of unlisted accounts, is deleted.
        files
            .filter { it.name in keepFileNames }
            .sortedByDescending { it.lastModified() }
            .take(MAX_ACCOUNTS)
            .map { it.name }
            .toSet()
            .let { keep ->
                files.filter { it.name !in keep }.forEach { it.delete() }
            }
        parent.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".tmp") }
            .orEmpty()
            .forEach { it.delete() }

        // Metadata keys use the full SHA-256 of the canonical identity, while file names use only
        // its first 24 hex characters.
        val retained = accounts.mapNotNull { account ->
            identityFor(account)?.let(::sha256)
        }.toSet()
        val metadata = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        metadata.edit().apply {
            var changed = false
            // Stripping both prefixes recovers the hash from either key form, so url_<hash> and
            // saved_at_<hash> are both checked against the retained hashes.
            metadata.all.keys
                .filter {
                    (it.startsWith("url_") || it.startsWith("saved_at_")) &&
                        it.removePrefix("url_").removePrefix("saved_at_") !in retained
                }
                .forEach { key ->
                    remove(key)
                    changed = true
                }
            // Nothing is written when no stale key was found.
            if (changed) apply()
        }
    }

    private fun directory(context: Context): File = File(context.applicationContext.filesDir, DIRECTORY)

    private fun identityFor(account: FotoYuApi.Account?): String? {
        if (account == null) return null
        val email = account.email.trim().lowercase(Locale.US)
        val username = account.username.trim().lowercase(Locale.US)
        // Email wins when it is non-blank, a blank email falls back to the username, and null
        // comes back when both are blank.
        return email.ifBlank { username }.ifBlank { null }
    }

    private fun legacyIdentityFor(account: FotoYuApi.Account?): String? {
        if (account == null) return null
        val email = account.email.trim().lowercase(Locale.US)
        val username = account.username.trim().lowercase(Locale.US)
        // The older scheme reverses that preference, so it differs from the canonical identity
        // only when email and username are both set and unequal.
        return username.ifBlank { email }.ifBlank { null }
    }

    /**
     * Produces a 64-character lowercase hex digest, from which file names keep the first 24
     * characters.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

}
