package com.lanrivik.android.ui

/**
 * The trailing L keeps the product Long: 30 * 60 * 1000 = 1,800,000.
 */
object TimeoutDefaults {
    /** 30 minutes, in milliseconds. */
    val TIMEOUT_MILLIS: Long = 30 * 60 * 1000L
}
