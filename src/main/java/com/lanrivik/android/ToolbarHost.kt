/*
 * Gives access to MainActivity; getToolbar returns its toolbar, or null when there is no activity.
 */
package com.lanrivik.android

import androidx.appcompat.widget.Toolbar

interface ToolbarHost {
    fun getMainActivity(): MainActivity?

    fun getToolbar(): Toolbar? = getMainActivity()?.toolbar
}
