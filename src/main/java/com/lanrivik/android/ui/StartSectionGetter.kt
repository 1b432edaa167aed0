/*
 * Reads the saved start up section name for display.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.util.AppSettings

object StartSectionGetter {
    fun get(): String? {
        return AppSettings.startupSection
    }
}
