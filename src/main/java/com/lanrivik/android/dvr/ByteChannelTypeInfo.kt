package com.lanrivik.android.dvr

import io.ktor.client.call.g_2
import io.ktor.utils.io.ByteReadChannel

/**
 * The ByteReadChannel type argument stays readable at runtime through this subclass's generic
 * superclass.
 */
class ByteChannelTypeInfo : g_2<ByteReadChannel>()
