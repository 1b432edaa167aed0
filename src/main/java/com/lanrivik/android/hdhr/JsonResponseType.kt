package com.lanrivik.android.hdhr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Subclassing TypeBase keeps HttpStatement as a type argument visible at runtime.
 */
class JsonResponseType() : TypeBase<HttpStatement>()
{
}
