/*
 * Gives ktor a type token for ByteReadChannel, suppressing visibility errors so it can extend
 * TypeBase.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

internal class ByteReadChannelType: TypeBase<ByteReadChannel>()
