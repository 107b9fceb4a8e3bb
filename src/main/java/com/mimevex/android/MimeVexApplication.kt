package com.mimevex.android

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.request.CachePolicy

/**
 * As Coil's ImageLoaderFactory, this application supplies the loader Coil's default image requests
 * use.
 */
open class MimeVexApplication : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            // Memory, disk and network caches are all disabled.
            .memoryCachePolicy(CachePolicy.DISABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .networkCachePolicy(CachePolicy.DISABLED)
            .crossfade(false)
            .build()
    }
}
