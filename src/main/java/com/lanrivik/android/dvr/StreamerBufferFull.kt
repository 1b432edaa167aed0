/*
 * Event value saying whether the streamer's buffer is full.
 */
package com.lanrivik.android.dvr

data class StreamerBufferFull(val full: Boolean)
