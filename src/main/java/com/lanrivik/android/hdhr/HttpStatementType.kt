package com.lanrivik.android.hdhr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

internal class HttpStatementType: TypeBase<HttpStatement>()
