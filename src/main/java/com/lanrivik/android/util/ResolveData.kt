/*
 * Holds flags, interface index, full name, host name and port for one resolved entry.
 */
package com.lanrivik.android.util

internal data class ResolveData(val flags: Int, val ifIndex: Int, val fullName: String, val hostName: String, val port: Int)
