package com.lanrivik.android.dvr

import io.ktor.client.call.g_2
import io.ktor.utils.io.ByteReadChannel

/**
 * Fixes the type argument of g_2 to ByteReadChannel.
 */
class ChannelTypeToken : g_2<ByteReadChannel>()
