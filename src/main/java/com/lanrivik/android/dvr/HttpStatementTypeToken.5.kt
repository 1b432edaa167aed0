package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * TypeBase subclass keeps HttpStatement visible as a runtime type argument.
 */
class HttpStatementTypeToken : TypeBase<HttpStatement>()
