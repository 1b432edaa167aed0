package com.lanrivik.android.dvr

import io.ktor.client.call.g_2

/**
 * Fixes the type argument of g_2 in a named class.
 */
class PinResponseTypeToken : g_2<e.a.a.e.g_2>()
