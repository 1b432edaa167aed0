package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

// Captures HttpStatement as a generic type argument for ktor's type info
class HttpStatementType : TypeBase<HttpStatement>()
