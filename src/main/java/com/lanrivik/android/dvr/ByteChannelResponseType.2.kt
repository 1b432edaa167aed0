package com.lanrivik.android.dvr

import io.ktor.client.call.g_2
import io.ktor.utils.io.h_2

/**
 * Subclassing records the type argument in the generic superclass, where reflection can read it.
 */
class ByteChannelResponseType : g_2<h_2>() {}
