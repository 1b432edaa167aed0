package com.lanrivik.android.dvr

import http.client.api.statement.PingResult
import io.ktor.client.call.TypeBase

/**
 * Empty subclass whose only content is the PingResult type argument.
 */
class JobsTypeToken : TypeBase<PingResult>()
