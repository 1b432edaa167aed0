package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Subclassing TypeBase keeps HttpStatement as the type argument at runtime despite erasure.
 */
private class HttpStatementTypeToken : TypeBase<HttpStatement>()
