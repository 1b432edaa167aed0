/*
 * Event payload telling whether the app is paused; defaults to false.
 */
package com.lanrivik.android

data class AppStateChanged(val paused: Boolean = false)
