/*
 * Lets Ktor receive a response as an HttpStatement by subclassing TypeBase with that type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS") // ktor 1.6.8 keeps TypeBase @PublishedApi internal
package com.lanrivik.android.hdhr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

class JsonResponseType() : TypeBase<HttpStatement>()
{
}
