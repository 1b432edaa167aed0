/*
 * Subclasses ktor's TypeBase with ByteReadChannel as its type argument, suppressing visibility
 * checks.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

class ByteChannelTypeInfo : TypeBase<ByteReadChannel>()
