/*
 * Configures Glide for the app: applyOptions caps the memory cache of decoded resources and the
 * pool of reusable bitmaps at 4 MB each.
 */
package com.lanrivik.android

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.LruResourceCache

class AppGlideModule : com.bumptech.glide.module.AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder
            .setMemoryCache(LruResourceCache(4L * 1024 * 1024))     // 4 MB memory cache
            .setBitmapPool(LruBitmapPool(4L * 1024 * 1024)) // 4 MB bitmap pool
    }
}
