@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.utils.io.ByteReadChannel

/**
 * Type-info token whose generic superclass identifies the `ByteReadChannel`
 * response type.
 */
class RulesTypeToken : TypeBase<ByteReadChannel>()
