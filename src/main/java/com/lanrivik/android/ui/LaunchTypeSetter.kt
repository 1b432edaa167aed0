/*
 * Stores the chosen launch type label in AppSettings as given.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.util.AppSettings

object LaunchTypeSetter {
    fun saveLaunchType(selection: String) {
        AppSettings.startupLaunchLabel = selection
    }
}
