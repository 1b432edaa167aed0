package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

/**
 * Keeps the ByteReadChannel type across generic erasure.
 */
val ByteChannelTypeToken = object: TypeBase<ByteReadChannel>() {}
