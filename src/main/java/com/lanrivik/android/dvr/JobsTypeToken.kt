@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpStatement
import io.ktor.client.call.TypeBase

/**
 * Empty subclass whose only content is the HttpStatement type argument.
 */
class JobsTypeToken : TypeBase<HttpStatement>()
