package com.mimevex.android.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Shared OkHttp clients: the general one, one for FotoTree search and one for fallback calls. */
object MimeVexHttpClient {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    val treeSearchClient: OkHttpClient by lazy {
        client.newBuilder()
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    val fallbackClient: OkHttpClient by lazy {
        client.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
