/*
 * Holds a TV app's name, host and port with value equality: two instances are equal when all three
 * fields match, and hashCode combines them with the 31-multiplier scheme so equal instances hash
 * alike.
 */
package com.lanrivik.android.util

class TvAppInfo(
        val name: String,
        val host: String,
        val port: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TvAppInfo) return false

        if (name != other.name) return false
        if (host != other.host) return false
        if (port != other.port) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + host.hashCode()
        result = 31 * result + port
        return result
    }

    override fun toString(): String {
        return "TVApp(name=$name, host=$host, port=$port)"
    }

}
