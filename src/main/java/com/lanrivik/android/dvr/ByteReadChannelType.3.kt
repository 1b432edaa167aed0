package com.lanrivik.android.dvr

import io.ktor.utils.io.ByteReadChannel

/**
 * Declares no members; it only fixes the type argument to ByteReadChannel.
 */
class ByteReadChannelType : io.ktor.client.call.g_2<ByteReadChannel>() {}
