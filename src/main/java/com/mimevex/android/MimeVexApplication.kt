package com.mimevex.android

import android.app.Application

import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.request.CachePolicy

/**
 * As Coil's ImageLoaderFactory, this application supplies the loader Coil's default image requests
 * use. As WorkManager's Configuration.Provider it lets WorkManager start on first use (library
 * manifests, with WorkManager's own start-up provider, are not merged in this build).
 */
open class MimeVexApplication : Application(), ImageLoaderFactory, Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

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
