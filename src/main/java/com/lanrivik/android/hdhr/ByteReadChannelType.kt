package com.lanrivik.android.hdhr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

internal class ByteReadChannelType: TypeBase<ByteReadChannel>()
