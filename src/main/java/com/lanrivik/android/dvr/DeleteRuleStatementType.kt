/*
 * Declares a named Ktor TypeBase subtype for HttpStatement; the suppressed checks allow extending
 * the non-public TypeBase.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

class DeleteRuleStatementType : TypeBase<HttpStatement>()
