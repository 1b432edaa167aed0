/*
 * Subclasses TypeBase with HttpStatement, so the type argument is kept in this class's generic
 * superclass signature.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS") // ktor 1.6.8 keeps TypeBase @PublishedApi internal
package com.lanrivik.android.hdhr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

internal class HttpStatementType: TypeBase<HttpStatement>()
