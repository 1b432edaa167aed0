package com.lanrivik.android

import androidx.appcompat.widget.Toolbar

/**
 * The default getToolbar returns null whenever activity is null.
 */
interface ToolbarHost {
    val activity: MainActivity?

    fun getToolbar(): Toolbar? = activity?.toolbar
}
