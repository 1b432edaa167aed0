package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

// Captures the generic type for Ktor's type info.
class ByteReadChannelTypeToken : TypeBase<ByteReadChannel>()
