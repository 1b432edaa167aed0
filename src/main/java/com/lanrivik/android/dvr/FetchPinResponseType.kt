@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

/**
 * Typed information holder for the poll() response.
 */
internal class FetchPinResponseType : io.ktor.client.call.TypeBase<io.ktor.client.statement.HttpStatement>()
