package com.mimevex.android.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.IntentSenderRequest
import java.util.UUID

/**
 * Google sign-in for Drive by the browser OAuth flow (implicit grant): the authorization page
 * ([KEY_AUTHORIZE_URL] in the prefs [GoogleDriveService.PREFS]) redirects to [REDIRECT_URI] with
 * the access token in the fragment; MainActivity hands that redirect to GoogleOAuthCallbackBus.
 * The token is kept until [clear] (Logout).
 */
object GoogleDriveOAuthBroker {
    const val KEY_AUTHORIZE_URL = "oauth_authorize_url"
    const val REDIRECT_URI = "com.mimevex.android:/oauth2redirect"
    private const val DEFAULT_AUTHORIZE_URL = "https://accounts.google.com/o/oauth2/v2/auth"
    private const val SCOPE = "https://www.googleapis.com/auth/drive email"
    private const val KEY_TOKEN = "access_token"
    private const val KEY_STATE = "oauth_state"

    private fun prefs(context: Context) =
        context.getSharedPreferences(GoogleDriveService.PREFS, Context.MODE_PRIVATE)

    /** The authorization page address, with a new state remembered for the redirect check. */
    fun authorizationUrl(context: Context): String {
        val state = UUID.randomUUID().toString()
        prefs(context).edit().putString(KEY_STATE, state).apply()
        val base = prefs(context).getString(KEY_AUTHORIZE_URL, null)?.ifBlank { null } ?: DEFAULT_AUTHORIZE_URL
        return Uri.parse(base).buildUpon()
            .appendQueryParameter("response_type", "token")
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("scope", SCOPE)
            .appendQueryParameter("state", state)
            .build().toString()
    }

    fun authorizationRequest(context: Context): IntentSenderRequest {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl(context)))
        val pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return IntentSenderRequest.Builder(pending).build()
    }

    fun savedToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)?.ifBlank { null }

    /**
     * The access token from a redirect to [REDIRECT_URI], or null when [uri] is another link.
     * Throws when Google reports an error or the state does not match the request.
     */
    fun completeAuthorization(context: Context, uri: Uri): String? {
        if (!uri.toString().startsWith(REDIRECT_URI)) return null
        val params = Uri.parse("x://redirect/?" + (uri.encodedFragment ?: uri.encodedQuery.orEmpty()))
        params.getQueryParameter("error")?.let { throw IllegalStateException("Login Google ditolak: $it") }
        val expected = prefs(context).getString(KEY_STATE, null)
        if (expected == null || params.getQueryParameter("state") != expected) {
            throw IllegalStateException("Login Google tidak cocok dengan permintaan")
        }
        val token = params.getQueryParameter("access_token")?.ifBlank { null }
            ?: throw IllegalStateException("Login Google tidak memberi token akses")
        prefs(context).edit().putString(KEY_TOKEN, token).remove(KEY_STATE).apply()
        return token
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_TOKEN).remove(KEY_STATE).apply()
    }
}
