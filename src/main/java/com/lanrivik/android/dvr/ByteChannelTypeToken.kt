/*
 * Declares a private Ktor type token for ByteReadChannel, with compiler visibility checks
 * suppressed so it can extend TypeBase.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

private class ByteChannelTypeToken : TypeBase<ByteReadChannel>()
