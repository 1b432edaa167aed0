package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

// Captures ByteReadChannel as a generic type argument for ktor's type info
class ByteReadChannelType : TypeBase<ByteReadChannel>()
