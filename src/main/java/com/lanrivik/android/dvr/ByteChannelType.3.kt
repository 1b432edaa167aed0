package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

/**
 * Type token that captures ByteReadChannel through Ktor's TypeBase.
 */
private class ByteChannelType : TypeBase<ByteReadChannel>()
