package com.lanrivik.android.dvr

import io.ktor.client.call.g_2

/**
 * The concrete type argument stays readable at runtime through this subclass's generic superclass.
 */
class GuideEntryArrayTypeInfo : g_2<e.a.a.e.g_2>()
