/*
 * Holds the result of a guide update: whether data was refreshed, plus a more flag that defaults
 * to false.
 */
package com.lanrivik.android.util

data class GuideUpdateState(val refreshed: Boolean, val more: Boolean = false) {
    override fun toString(): String {
        return "GuideDataUpdated(refreshed=$refreshed, more=$more)"
    }
}
