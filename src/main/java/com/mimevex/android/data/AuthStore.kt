/*
 * Keeps the signed-in session and a short list of other saved sign-ins in two private
 * SharedPreferences files. The active session is held as flat keys (tokens, profile fields and two
 * authenticator flags); the other file holds a JSON array of at most three saved accounts under
 * one key. save, clear and beginSavedAccountReauthentication copy the outgoing session into the
 * saved list before overwriting or wiping the flat keys, so switching accounts keeps its tokens.
 * Identity is matched by trimmed, lower-cased username or email, and profiles merge field by field
 * so blank values never replace known ones.
 */
package com.mimevex.android.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class AuthStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Active session only; clear() wipes this file entirely.
     */
    private val prefs = appContext.getSharedPreferences("mimevex_auth", Context.MODE_PRIVATE)
    /**
     * Holds only the saved-account JSON, so clearing the active session leaves the saved list in
     * place.
     */
    private val accountsPrefs = appContext.getSharedPreferences("mimevex_saved_accounts", Context.MODE_PRIVATE)

    /**
     * key is the keyForAccount value, and lastUsed is epoch millis that drives ordering and the
     * three-entry cap. authenticatorRequirementKnown separates "does not need Authenticator" from
     * "never learned"; with both flags false, activateSavedAccount refuses to switch.
     */
    data class SavedAccount(
        val key: String,
        val token: String,
        val refreshToken: String?,
        val account: FotoYuApi.Account,
        val lastUsed: Long,
        val requiresAuthenticator: Boolean = false,
        val authenticatorRequirementKnown: Boolean = false,
    )

    /**
     * Makes the given tokens the active session. A null account keeps the current profile. A null
     * requiresAuthenticator inherits the flags from the active session when it is the same
     * identity, else from a matching saved entry, else false and unknown.
     */
    fun save(
        accessToken: String,
        refreshToken: String?,
        account: FotoYuApi.Account? = null,
        requiresAuthenticator: Boolean? = null,
    ) {
        val previousAccount = account()
        val previousToken = token().orEmpty()
        // A saved entry for the incoming account, found by key or matching identity; it supplies
        // both a stored profile to merge and authenticator flags to inherit.
        val requestedSavedAccount = account?.let { lookup ->
            readSavedAccounts().firstOrNull {
                it.key == keyForAccount(lookup) || accountsMatch(it.account, lookup)
            }
        }
        // A match with the active profile is checked before the saved entry. Either way, blank
        // incoming fields are filled from the stored profile: an incoming account with username
        // "ann" and no photo, over an active "ann" with a photo, keeps that photo.
        val targetAccount = when {
            account == null -> previousAccount
            previousAccount != null && accountsMatch(previousAccount, account) ->
                mergeAccountProfile(previousAccount, account)
            requestedSavedAccount != null -> mergeAccountProfile(requestedSavedAccount.account, account)
            else -> account
        }
        val sameAsLastAccount = previousAccount != null && targetAccount != null &&
            accountsMatch(previousAccount, targetAccount)
        val resolvedRequiresAuthenticator = requiresAuthenticator
            ?: if (sameAsLastAccount) {
                prefs.getBoolean("requires_authenticator", false)
            } else {
                requestedSavedAccount?.requiresAuthenticator ?: false
            }
        // The requirement counts as known as soon as the caller passes any explicit value, true or
        // false; otherwise it is inherited from the same source as the flag above.
        val resolvedAuthenticatorRequirementKnown = requiresAuthenticator != null
            || if (sameAsLastAccount) {
                prefs.getBoolean("authenticator_requirement_known", false)
            } else {
                requestedSavedAccount?.authenticatorRequirementKnown ?: false
            }

        // When a different account takes over, the outgoing session is archived first, with its
        // refresh token and flags read before the edit below overwrites them. Saving for the same
        // account skips this and only refreshes its own entry afterwards.
        if (previousToken.isNotBlank() && previousAccount != null && targetAccount != null && !sameAsLastAccount) {
            upsertSavedAccount(
                previousToken,
                refreshToken(),
                previousAccount,
                prefs.getBoolean("requires_authenticator", false),
                prefs.getBoolean("authenticator_requirement_known", false),
            )
        }
        // Tokens and flags are always written, but profile keys only when there is a target
        // account. apply() updates the in-memory values at once, so the account() call below
        // already sees them.
        prefs.edit()
            .putString("access_token", accessToken)
            .putString("refresh_token", refreshToken)
            .putBoolean("requires_authenticator", resolvedRequiresAuthenticator)
            .putBoolean("authenticator_requirement_known", resolvedAuthenticatorRequirementKnown)
            .also { editor ->
                targetAccount?.let { editor
                    .putString("username", it.username)
                    .putString("email", it.email)
                    .putString("full_name", it.fullName)
                    .putString("nickname", it.nickname)
                    .putString("photo", it.photo)
                    .putString("background_photo", it.backgroundPhoto)
                    .putBoolean("verified", it.verified)
                    .putString("location", it.location)
                    .putString("currency_id", it.currencyID)
                }
            }
            .apply()
        // Mirrors the new session into the saved list with a fresh lastUsed, which moves it to the
        // front; a blank token or missing profile is not recorded.
        if (accessToken.isNotBlank() && targetAccount != null) {
            upsertSavedAccount(
                accessToken,
                refreshToken,
                targetAccount,
                resolvedRequiresAuthenticator,
                resolvedAuthenticatorRequirementKnown,
            )
        }
        // Passes every account still held, saved or active, to the avatar store.
        AccountAvatarStore.prune(
            appContext,
            savedAccounts().map { it.account } + listOfNotNull(account()),
        )
    }

    fun token(): String? = prefs.getString("access_token", null)
    fun refreshToken(): String? = prefs.getString("refresh_token", null)

    /**
     * Returns null when username, email and full name are all blank, which is also the state after
     * clear(); other fields default to empty strings and false.
     */
    fun account(): FotoYuApi.Account? {
        val username = prefs.getString("username", "").orEmpty()
        val email = prefs.getString("email", "").orEmpty()
        val fullName = prefs.getString("full_name", "").orEmpty()
        if (username.isBlank() && email.isBlank() && fullName.isBlank()) return null
        return FotoYuApi.Account(
            username = username,
            email = email,
            fullName = fullName,
            nickname = prefs.getString("nickname", "").orEmpty(),
            photo = prefs.getString("photo", "").orEmpty(),
            backgroundPhoto = prefs.getString("background_photo", "").orEmpty(),
            verified = prefs.getBoolean("verified", false),
            location = prefs.getString("location", "").orEmpty(),
            currencyID = prefs.getString("currency_id", "").orEmpty(),
        )
    }

    /**
     * Archiving first means signing out still leaves the account available for switching.
     */
    fun clear() {
        archiveCurrentSession()
        prefs.edit()
            .clear()
            .apply()
    }

    fun savedAccounts(): List<SavedAccount> = readSavedAccounts().sortedByDescending { it.lastUsed }

    /**
     * Owner strings are trimmed and lower-cased like keys. Blank or "default" gives the active
     * token, and so does an owner equal to the active account's key, ahead of any saved copy;
     * otherwise the saved entry's token, or null.
     */
    fun tokenForOwner(owner: String): String? {
        val normalized = owner.trim().lowercase(Locale.US)
        if (normalized.isBlank() || normalized == "default") return token()
        val active = account()
        if (active != null && keyForAccount(active) == normalized) return token()
        return readSavedAccounts().firstOrNull { it.key == normalized }?.token
    }

    /**
     * A blank owner returns the active profile. With no active profile it falls through to the
     * saved lookup, which finds nothing because saved entries never have blank keys.
     */
    fun accountForOwner(owner: String): FotoYuApi.Account? {
        val normalized = owner.trim().lowercase(Locale.US)
        return account()?.takeIf { normalized.isBlank() || keyForAccount(it) == normalized }
            ?: readSavedAccounts().firstOrNull { it.key == normalized }?.account
    }

    fun activateSavedAccount(key: String): SavedAccount? {
        val selected = readSavedAccounts().firstOrNull { it.key == key } ?: return null
        // Switch directly only to accounts known not to require Authenticator sign-in.
        if (selected.token.isBlank() || selected.requiresAuthenticator || !selected.authenticatorRequirementKnown) return null

        // save archives the previously active account and merges this profile, so the entry is
        // re-read afterwards to return its updated form.
        save(selected.token, selected.refreshToken, selected.account, requiresAuthenticator = false)
        return readSavedAccounts().firstOrNull { it.key == selected.key || accountsMatch(it.account, selected.account) }
    }

    /**
     * Merges a fresh profile into a saved entry without activating it. Returns false for an
     * unknown key or an incoming account of another identity; an incoming account with blank
     * username and email is accepted.
     */
    fun updateSavedAccountProfile(key: String, incoming: FotoYuApi.Account): Boolean {
        val accounts = readSavedAccounts()
        val selected = accounts.firstOrNull { it.key == key } ?: return false
        val hasIdentity = incoming.username.isNotBlank() || incoming.email.isNotBlank()
        if (hasIdentity && !accountsMatch(selected.account, incoming)) return false

        // Fills blanks from the stored profile and keeps verified once true, by the same rules as
        // mergeAccountProfile.
        val fallback = incoming.copy(
            username = incoming.username.ifBlank { selected.account.username },
            email = incoming.email.ifBlank { selected.account.email },
            fullName = incoming.fullName.ifBlank { selected.account.fullName },
            nickname = incoming.nickname.ifBlank { selected.account.nickname },
            photo = incoming.photo.ifBlank { selected.account.photo },
            backgroundPhoto = incoming.backgroundPhoto.ifBlank { selected.account.backgroundPhoto },
            verified = incoming.verified || selected.account.verified,
            location = incoming.location.ifBlank { selected.account.location },
            currencyID = incoming.currencyID.ifBlank { selected.account.currencyID },
        )
        val merged = mergeAccountProfile(selected.account, fallback)
        // Only the profile changes; token, flags and lastUsed stay, so the list order is
        // unchanged.
        writeSavedAccounts(accounts.map { if (it.key == key) it.copy(account = merged) else it })
        return true
    }

    /**
     * Returns false when no entry has the key. The active session is not touched, even for the
     * same account.
     */
    fun removeSavedAccount(key: String): Boolean {
        val old = readSavedAccounts()
        val updated = old.filterNot { it.key == key }
        if (updated.size == old.size) return false
        writeSavedAccounts(updated)
        AccountAvatarStore.prune(appContext, updated.map { it.account } + listOfNotNull(account()))
        return true
    }

    /**
     * Returns the entry to sign in again with, or null when it is missing or known not to need
     * Authenticator.
     */
    fun beginSavedAccountReauthentication(key: String): SavedAccount? {
        val selected = readSavedAccounts().firstOrNull { it.key == key } ?: return null
        // Accounts known not to need Authenticator sign-in are not reauthenticated here.
        if (!selected.requiresAuthenticator && selected.authenticatorRequirementKnown) return null
        // Bump lastUsed of this saved account before archiving and clearing the current session.
        val updated = selected.copy(lastUsed = System.currentTimeMillis())
        writeSavedAccounts(readSavedAccounts().map { if (it.key == key) updated else it })
        // Archiving gives the active account a fresh lastUsed, so it may end up newer than the
        // bumped entry.
        archiveCurrentSession()
        prefs.edit().clear().apply()
        // Archiving can replace this entry: if the active account matches it by email but has a
        // different key, the entry under this key is gone, and the bumped copy is returned.
        return readSavedAccounts().firstOrNull { it.key == key } ?: updated
    }

    /**
     * Gives "" for null, and also for an account with blank username and email.
     */
    fun accountKey(account: FotoYuApi.Account?): String = account?.let(::keyForAccount) ?: ""

    /**
     * Does nothing without both a token and a profile.
     */
    private fun archiveCurrentSession() {
        val current = token().orEmpty()
        val account = account()
        if (current.isNotBlank() && account != null) {
            upsertSavedAccount(
                current,
                refreshToken(),
                account,
                prefs.getBoolean("requires_authenticator", false),
                prefs.getBoolean("authenticator_requirement_known", false),
            )
        }
    }

    /**
     * Any entry with the same key or identity is removed and its profile merged into the new one,
     * so an identity never has two entries. Explicit flags win over stored ones. Passing
     * requiresAuthenticator = true with a null known flag marks the requirement as known.
     */
    private fun upsertSavedAccount(
        token: String,
        refreshToken: String?,
        account: FotoYuApi.Account,
        requiresAuthenticator: Boolean? = null,
        authenticatorRequirementKnown: Boolean? = null,
    ) {
        val key = keyForAccount(account)
        // Accounts with blank username and email, and blank tokens, are never stored.
        if (key.isBlank() || token.isBlank()) return
        val previous = readSavedAccounts().firstOrNull { it.key == key || accountsMatch(it.account, account) }
        val merged = previous?.let { mergeAccountProfile(it.account, account) } ?: account
        val resolvedAuthenticator = requiresAuthenticator ?: previous?.requiresAuthenticator ?: false
        val resolvedAuthenticatorKnown = authenticatorRequirementKnown
            ?: if (requiresAuthenticator != null) true else previous?.authenticatorRequirementKnown ?: false
        val updated = readSavedAccounts().filterNot { it.key == key || accountsMatch(it.account, account) }.toMutableList()
        updated.add(0, SavedAccount(
            key,
            token,
            refreshToken,
            merged,
            System.currentTimeMillis(),
            resolvedAuthenticator,
            resolvedAuthenticatorKnown,
        ))
        // The new entry has the newest lastUsed, so it survives the cap while the oldest beyond
        // three are dropped.
        writeSavedAccounts(updated.sortedByDescending { it.lastUsed }.take(MAX_SAVED_ACCOUNTS))
    }

    /**
     * Tolerates bad data: an unparseable array yields an empty list, and entries with no key, no
     * token or no username, email or full name are skipped.
     */
    private fun readSavedAccounts(): List<SavedAccount> {
        val raw = accountsPrefs.getString(SAVED_ACCOUNTS_KEY, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val parsed = buildList {
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                val key = o.optString("key").trim()
                val token = o.optString("token").trim()
                val username = o.optString("username")
                val email = o.optString("email")
                val fullName = o.optString("fullName")
                if (key.isBlank() || token.isBlank() || (username.isBlank() && email.isBlank() && fullName.isBlank())) continue
                // toJson writes "" for a missing refresh token, and both "" and the text "null"
                // read back as null.
                val refresh = o.optString("refreshToken").takeIf { it.isNotBlank() && it != "null" }
                val account = FotoYuApi.Account(
                    username = username,
                    email = email,
                    fullName = fullName,
                    nickname = o.optString("nickname"),
                    photo = o.optString("photo"),
                    backgroundPhoto = o.optString("backgroundPhoto"),
                    verified = o.optBoolean("verified", false),
                    location = o.optString("location"),
                    currencyID = o.optString("currencyID"),
                )
                add(SavedAccount(
                    key = key,
                    token = token,
                    refreshToken = refresh,
                    account = account,
                    lastUsed = o.optLong("lastUsed", 0L),
                    requiresAuthenticator = o.optBoolean("requiresAuthenticator", false),
                    authenticatorRequirementKnown = o.optBoolean("authenticatorRequirementKnown", false),
                ))
            }
        }
        // Collapse entries that belong to the same identity, newest first, and persist the
        // cleaned list when its size differs from what was stored.
        val cleaned = buildList<SavedAccount> {
            // Going newest first, the entry already held is always the newer one: its key, token,
            // lastUsed and non-blank fields win, and the older entry only fills blanks.
            parsed.sortedByDescending { it.lastUsed }.forEach { candidate ->
                val existing = indexOfFirst { it.key == candidate.key || accountsMatch(it.account, candidate.account) }
                if (existing < 0) {
                    add(candidate)
                } else {
                    val chosen = this[existing]
                    this[existing] = chosen.copy(
                        account = mergeAccountProfile(candidate.account, chosen.account),
                        // Keep the newest entry's authenticator requirement once it is known.
                        requiresAuthenticator = if (chosen.authenticatorRequirementKnown) {
                            chosen.requiresAuthenticator
                        } else {
                            candidate.requiresAuthenticator
                        },
                        authenticatorRequirementKnown = chosen.authenticatorRequirementKnown ||
                            candidate.authenticatorRequirementKnown,
                    )
                }
            }
        }.sortedByDescending { it.lastUsed }.take(MAX_SAVED_ACCOUNTS)
        // Compares with the raw array length, so skipped bad entries also trigger a rewrite;
        // reading can therefore write to storage.
        if (array.length() != cleaned.size) writeSavedAccounts(cleaned)
        return cleaned
    }

    /**
     * Sorts and caps again, so every write keeps the order and the three-entry limit.
     */
    private fun writeSavedAccounts(accounts: List<SavedAccount>) {
        val array = JSONArray()
        accounts.sortedByDescending { it.lastUsed }.take(MAX_SAVED_ACCOUNTS).forEach { item ->
            array.put(item.toJson())
        }
        accountsPrefs.edit().putString(SAVED_ACCOUNTS_KEY, array.toString()).apply()
    }

    /**
     * "Ann" and "ann " match as usernames. Two blank usernames do not, so entries with only emails
     * are compared by email alone.
     */
    private fun accountsMatch(a: FotoYuApi.Account, b: FotoYuApi.Account): Boolean {
        val usernameA = a.username.trim().lowercase(Locale.US)
        val usernameB = b.username.trim().lowercase(Locale.US)
        val emailA = a.email.trim().lowercase(Locale.US)
        val emailB = b.email.trim().lowercase(Locale.US)
        return (usernameA.isNotBlank() && usernameB.isNotBlank() && usernameA == usernameB) ||
            (emailA.isNotBlank() && emailB.isNotBlank() && emailA == emailB)
    }

    /**
     * Field names must match those read in readSavedAccounts.
     */
    private fun SavedAccount.toJson(): JSONObject = JSONObject()
        .put("key", key)
        .put("token", token)
        .put("refreshToken", refreshToken ?: "")
        .put("lastUsed", lastUsed)
        .put("username", account.username)
        .put("email", account.email)
        .put("fullName", account.fullName)
        .put("nickname", account.nickname)
        .put("photo", account.photo)
        .put("backgroundPhoto", account.backgroundPhoto)
        .put("verified", account.verified)
        .put("location", account.location)
        .put("currencyID", account.currencyID)
        .put("requiresAuthenticator", requiresAuthenticator)
        .put("authenticatorRequirementKnown", authenticatorRequirementKnown)

    /**
     * Non-blank incoming fields win; verified stays true once either side has it.
     */
    private fun mergeAccountProfile(
        previous: FotoYuApi.Account,
        incoming: FotoYuApi.Account,
    ): FotoYuApi.Account = incoming.copy(
        username = incoming.username.ifBlank { previous.username },
        email = incoming.email.ifBlank { previous.email },
        fullName = incoming.fullName.ifBlank { previous.fullName },
        nickname = incoming.nickname.ifBlank { previous.nickname },
        photo = incoming.photo.ifBlank { previous.photo },
        backgroundPhoto = incoming.backgroundPhoto.ifBlank { previous.backgroundPhoto },
        verified = incoming.verified || previous.verified,
        location = incoming.location.ifBlank { previous.location },
        currencyID = incoming.currencyID.ifBlank { previous.currencyID },
    )

    /**
     * Lower-cased username, or email when the username is blank: "Ann" with "a@x" gives "ann". A
     * key can change once a username appears, which is why lookups also match by identity.
     */
    private fun keyForAccount(account: FotoYuApi.Account): String =
        account.username.trim().lowercase(Locale.US).ifBlank { account.email.trim().lowercase(Locale.US) }

    companion object {
        /**
         * Changing this value stops existing saved lists from being read.
         */
        private const val SAVED_ACCOUNTS_KEY = "accounts_v1"
        private const val ACTIVE_REQUIRES_AUTHENTICATOR_KEY = "requires_authenticator"
        private const val AUTHENTICATOR_REQUIREMENT_KNOWN_KEY = "authenticator_requirement_known"
        /**
         * Applied on every read and write of the saved list.
         */
        private const val MAX_SAVED_ACCOUNTS = 3
    }
}
