package com.lanrivik.android.hdhr

import io.ktor.client.call.g_2

/**
 * A named subclass keeps its type argument in the superclass signature, readable at runtime
 * despite erasure.
 */
class LineupStatusTypeInfo : g_2<e.a.a.e.g_2>()
