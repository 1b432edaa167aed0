/*
 * Subclasses Ktor's internal TypeBase with ByteReadChannel; the file-level suppressions allow
 * reaching that internal class.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

internal class ChannelType : TypeBase<ByteReadChannel>()
