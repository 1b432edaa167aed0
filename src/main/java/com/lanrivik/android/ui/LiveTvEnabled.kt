/*
 * True only while the saved start up section is "Live TV".
 */
package com.lanrivik.android.ui

import com.lanrivik.android.util.AppSettings

object LiveTvEnabled {
    fun isLiveTvSection(isInModifyMode: Boolean): Boolean {
        return AppSettings.startupSection == "Live TV"
    }
}
