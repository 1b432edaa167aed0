package com.lanrivik.android.dvr

import io.ktor.client.call.g_2
import io.ktor.utils.io.ByteReadChannel

/**
 * Type-info token whose generic superclass identifies the `ByteReadChannel`
 * response type.
 */
class RulesTypeToken : g_2<ByteReadChannel>()
