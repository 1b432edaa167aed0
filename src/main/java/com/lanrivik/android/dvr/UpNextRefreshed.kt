/*
 * Event value flagging that up-next was refreshed, true by default.
 */
package com.lanrivik.android.dvr

data class UpNextRefreshed(val refreshed: Boolean = true)
