/*
 * A private Ktor type token for HttpStatement; the suppressions let it extend Ktor's internal
 * TypeBase.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

private class StatementTypeToken : TypeBase<HttpStatement>()
