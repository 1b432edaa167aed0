/*
 * Subclasses Ktor's TypeBase so it can serve as a type token for HttpStatement.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

class RecordingTypeToken : TypeBase<HttpStatement>()
