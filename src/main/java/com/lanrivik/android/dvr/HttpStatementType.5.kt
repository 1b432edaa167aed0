package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Type token that captures HttpStatement through Ktor's TypeBase.
 */
private class HttpStatementType : TypeBase<HttpStatement>()
