package com.lanrivik.android.dvr

/**
 * Typed information holder for the verify-pin streaming body.
 */
internal class ByteChannelType : io.ktor.client.call.g_2<io.ktor.utils.io.h_2>()
