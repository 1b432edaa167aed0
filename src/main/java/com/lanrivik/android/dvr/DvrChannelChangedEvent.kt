package com.lanrivik.android.dvr

/**
 * Posted when the channels the DVR provides (its virtual device) change.
 */
data class DvrChannelChangedEvent(val changed: Boolean)
