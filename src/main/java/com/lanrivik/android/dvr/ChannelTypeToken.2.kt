package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

/**
 * The subclass keeps ByteReadChannel as a type argument that can be read at runtime.
 */
class ChannelTypeToken : TypeBase<ByteReadChannel>()
