/*
 * Event payload telling whether the screensaver is running; defaults to false.
 */
package com.lanrivik.android

data class ScreensaverStateChanged(val running: Boolean = false)
