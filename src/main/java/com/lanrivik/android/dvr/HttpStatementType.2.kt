package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Subclassing TypeBase keeps the HttpStatement type argument available at runtime.
 */
internal class HttpStatementType : TypeBase<HttpStatement>()
