package com.lanrivik.android.hdhr

import e.a.a.e.g_2
import io.ktor.client.call.TypeBase

/**
 * Subclassing keeps g_2 as a type argument that is still available at runtime.
 */
private class GuideStationsTypeToken : TypeBase<g_2>()
