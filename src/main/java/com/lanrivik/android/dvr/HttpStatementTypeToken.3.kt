package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Captures the [HttpStatement] type argument for the response type information.
 */
internal class HttpStatementTypeToken : TypeBase<HttpStatement>()
