package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

// Captures the generic type for Ktor's type info.
class HttpStatementTypeToken : TypeBase<HttpStatement>()
