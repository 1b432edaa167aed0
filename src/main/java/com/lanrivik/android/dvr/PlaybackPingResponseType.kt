@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Subclassing keeps HttpStatement as a generic superclass argument readable at runtime.
 */
internal class PlaybackPingResponseType : TypeBase<HttpStatement>()
