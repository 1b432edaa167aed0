package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

/**
 * Subclassing TypeBase keeps the ByteReadChannel type argument available at runtime.
 */
internal class ByteChannelType : TypeBase<ByteReadChannel>()
