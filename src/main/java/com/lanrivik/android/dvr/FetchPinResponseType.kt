package com.lanrivik.android.dvr

/**
 * Typed information holder for the poll() response.
 */
internal class FetchPinResponseType : io.ktor.client.call.g_2<e.a.a.e.g_2>()
