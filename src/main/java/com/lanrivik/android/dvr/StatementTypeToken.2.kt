package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Keeps the HttpStatement type across generic erasure.
 */
val StatementTypeToken = object: TypeBase<HttpStatement>() {}
