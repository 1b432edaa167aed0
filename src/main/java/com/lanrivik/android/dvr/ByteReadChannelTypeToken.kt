@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

/**
 * Captures the [ByteReadChannel] type argument for the response type information.
 */
internal class ByteReadChannelTypeToken : TypeBase<ByteReadChannel>()
