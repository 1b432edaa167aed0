/*
 * Kinds of filter a DataFilter carries; CUSTOM marks predicate-only filters.
 */
package com.lanrivik.android.util

enum class FilterType {
    NONE, GENRES, FOLDER, TAGS, ORIGINAL_DATE_RANGE, QUERY, FAVORITED, VISIBILITY_MODE, PLAYED,
    WATCHED, CUSTOM
}
