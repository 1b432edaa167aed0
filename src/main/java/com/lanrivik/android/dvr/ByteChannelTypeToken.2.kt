package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

/**
 * TypeBase subclass keeps ByteReadChannel visible as a runtime type argument.
 */
class ByteChannelTypeToken : TypeBase<ByteReadChannel>()
