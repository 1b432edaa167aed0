/*
 * Subclasses Ktor's TypeBase for HttpStatement; the file-level suppressions allow using that
 * non-public type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase

class ClientResponseType : TypeBase<io.ktor.client.statement.HttpStatement>() {}
