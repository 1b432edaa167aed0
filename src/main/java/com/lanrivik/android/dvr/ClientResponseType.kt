package com.lanrivik.android.dvr

import io.ktor.client.call.g_2

/**
 * Subclassing records the type argument in the generic superclass, where reflection can read it.
 */
class ClientResponseType : g_2<e.a.a.e.g_2>() {}
