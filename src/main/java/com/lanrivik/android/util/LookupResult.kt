/*
 * A lookup outcome: Found takes its name from the browse data's service name, while Lost stores a
 * name directly.
 */
package com.lanrivik.android.util

sealed class LookupResult {
    abstract val name: String

    data class Found(val data: BrowseData) : LookupResult() {
        override val name: String = data.serviceName
    }
    data class Lost(override val name: String) : LookupResult()
}
