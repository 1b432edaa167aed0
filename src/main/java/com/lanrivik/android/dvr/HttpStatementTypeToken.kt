@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Type-info token whose generic superclass identifies the `HttpStatement`
 * response type.
 */
class HttpStatementTypeToken : TypeBase<HttpStatement>()
