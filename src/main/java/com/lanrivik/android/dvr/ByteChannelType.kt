/*
 * Ktor TypeBase marker for ByteReadChannel; the suppressions allow extending the internal base.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

class ByteChannelType: TypeBase<ByteReadChannel>() {
}
