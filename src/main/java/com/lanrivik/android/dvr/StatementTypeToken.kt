package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Captures HttpStatement as a runtime type for ktor's typed response handling.
 */
private class StatementTypeToken : TypeBase<HttpStatement>()
