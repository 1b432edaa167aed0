/*
 * Pairs a display name with a filter ID that defaults to the name.
 */
package com.lanrivik.android.util

class NamedFilter(
        val name: String,
        val filterId: String = name
) {
    /**
     * Two filters are equal only when both name and ID match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NamedFilter) return false

        if (name != other.name) return false
        if (filterId != other.filterId) return false

        return true
    }

    /**
     * Combines the same two fields that equals compares, keeping hashing consistent with equality.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + filterId.hashCode()
        return result
    }

    override fun toString(): String {
        return "Filter(Name=$name, ID=$filterId)"
    }
}
