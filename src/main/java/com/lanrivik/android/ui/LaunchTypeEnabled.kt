/*
 * True only outside modify mode with a start section other than "Default".
 */
package com.lanrivik.android.ui

import com.lanrivik.android.util.AppSettings

object LaunchTypeEnabled {
    fun isLaunchTypeEnabled(isInModifyMode: Boolean): Boolean {
        return !isInModifyMode && AppSettings.startupSection != "Default"
    }
}
