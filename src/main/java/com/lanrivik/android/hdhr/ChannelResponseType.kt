package com.lanrivik.android.hdhr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

/**
 * Captures ByteReadChannel as a type argument that erasure would otherwise drop.
 */
class ChannelResponseType() : TypeBase<ByteReadChannel>()
{
}
