package com.mimevex.android.data

import android.content.Context
import okhttp3.OkHttpClient

class FotoYuApi(private val client: OkHttpClient = OkHttpClient(), private val context: Context? = null) {
    /**
     * Names and values differ for two entries: full is "full-star" and light is "light-star".
     */
    object PowerUpSpecs {
        const val full = "full-star"
        const val light = "light-star"
        const val sd = "sd"
        const val mockups = "mockups"
        const val escalate = "escalate"
        const val trash = "trash"
        const val holographic = "holographic"
        const val upscale = "upscale"
    }

    data class Result(
        val ok: Boolean,
        val message: String,
        val token: String? = null,
        val refreshToken: String? = null,
        val requiresMfa: Boolean = false,
        val stage: String? = null,
        val account: Account? = null
    )

    data class RefreshResult(
        val ok: Boolean,
        val token: String? = null,
        val refreshToken: String? = null,
        val message: String = ""
    )

    data class FoundByStats(
        val accuracy5Plus: Int = 0,
        val accuracy5Minus: Int = 0,
        val confirmed: Int = 0,
        val photoCount: Int = 0
    )

    /**
     * A default instance reports success with every count zero, so successful alone does not
     * separate an unchecked result from a checked empty one.
     */
    data class FoundByResult(
        val stats: FoundByStats = FoundByStats(),
        val message: String = "Belum diperiksa",
        val successful: Boolean = true
    )

    data class Account(
        val username: String = "",
        val email: String = "",
        val fullName: String = "",
        val nickname: String = "",
        val photo: String = "",
        val backgroundPhoto: String = "",
        val verified: Boolean = false,
        val location: String = "",
        val currencyID: String = ""
    )

    data class CreationMedia(
        val previewUrl: String,
        val originalUrl: String,
        val stableRef: String = ""
    )

    // Collapses all whitespace runs to single spaces and caps the text at 1800 characters.
    private fun shorten(value: String): String {
        /**
         * Collapsing runs before trim leaves at most one space at each end for trim to drop, and
         * capping last counts the collapsed text; "  a\n\n b " becomes "a b".
         */
        return value.replace(Regex("\\s+"), " ").trim().take(1_800)
    }

    private data class FoundByPageResult(
        val stats: FoundByStats,
        val recordCount: Int,
        val entirePageOlderThanToday: Boolean
    )

}
