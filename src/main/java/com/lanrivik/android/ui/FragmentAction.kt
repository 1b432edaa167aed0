/*
 * Pairs a name with a PlaybackInfo target. invokeCallback runs the stored callback on that target,
 * and the optional view reference is held weakly.
 */
package com.lanrivik.android.ui

import android.view.View
import com.lanrivik.android.PlaybackInfo
import java.lang.ref.WeakReference

class FragmentAction<T : PlaybackInfo>(
    val name: String,
    val fragment: T,
    var view: WeakReference<View>? = null,
    private val callback: (T) -> Unit
) {

    fun invokeCallback() {
        callback(fragment)
    }
}
