package com.lanrivik.android.dvr

/**
 * Declares no members; it only fixes its superclass's type argument.
 */
class PingResultType : io.ktor.client.call.g_2<e.a.a.e.g_2>() {}
