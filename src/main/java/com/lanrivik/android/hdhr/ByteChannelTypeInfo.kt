package com.lanrivik.android.hdhr

import io.ktor.client.call.g_2
import io.ktor.utils.io.ByteReadChannel

/**
 * A named subclass keeps ByteReadChannel in the superclass signature, readable at runtime despite
 * erasure.
 */
internal class ByteChannelTypeInfo : g_2<ByteReadChannel>()
