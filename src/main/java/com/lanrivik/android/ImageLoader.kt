package com.lanrivik.android

import android.content.Context
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.RequestManager

/**
 * Image requests, handed on to Glide. No annotation processor generates Glide's module class in
 * this build, so the first request starts Glide with AppGlideModule's options.
 */
object ImageLoader {
    private var started = false

    @Synchronized
    private fun start(context: Context) {
        if (started) return
        started = true
        val app = context.applicationContext ?: context
        Glide.init(app, GlideBuilder().also { AppGlideModule().applyOptions(app, it) })
    }

    fun with(context: Context): RequestManager {
        start(context)
        return Glide.with(context)
    }

    fun with(fragment: Fragment): RequestManager {
        start(fragment.requireContext())
        return Glide.with(fragment)
    }

    fun forFragment(fragment: Fragment): RequestManager = with(fragment)
}
