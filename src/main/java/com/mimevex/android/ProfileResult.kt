/*
 * Requests a saved account's profile, using the configured base URL and that account's stored
 * token.
 */
package com.mimevex.android

import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi

fun profileResult(apiStore: ApiConfigStore, saved: AuthStore.SavedAccount): FotoYuApi.Result {
    return FotoYuApi.getProfile(apiStore.baseUrl(), saved.token)
}
