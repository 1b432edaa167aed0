package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import network.http.client.response.PingResult

/**
 * Subclassing keeps PingResult as a generic superclass argument readable at runtime.
 */
internal class PlaybackPingResponseType : TypeBase<PingResult>()
