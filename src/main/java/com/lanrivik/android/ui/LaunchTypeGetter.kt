/*
 * Reads the saved launch type label for display.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.util.AppSettings

object LaunchTypeGetter {
    fun get(): String? {
        return AppSettings.startupLaunchLabel
    }
}
