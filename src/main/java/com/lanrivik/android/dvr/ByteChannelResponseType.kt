/*
 * Captures ByteReadChannel as a generic superclass argument, which stays readable through
 * reflection at runtime.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

internal class ByteChannelResponseType : TypeBase<ByteReadChannel>()
