/*
 * Subclasses TypeBase so that the ByteReadChannel type argument survives at runtime in the generic
 * superclass.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS") // ktor 1.6.8 keeps TypeBase @PublishedApi internal
package com.lanrivik.android.hdhr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

internal class ByteReadChannelTypeToken : TypeBase<ByteReadChannel>()
