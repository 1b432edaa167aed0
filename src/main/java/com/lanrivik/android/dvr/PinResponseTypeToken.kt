@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase

/**
 * Fixes the type argument of TypeBase in a named class.
 */
class PinResponseTypeToken : TypeBase<io.ktor.client.statement.HttpStatement>()
