/*
 * Enumerates item kinds, each carrying a string label such as "movie".
 */
package com.lanrivik.android.util

enum class ItemType(val type: String) {
    AIRING("Airing"),
    RECORDING("recording"),
    GROUP("group"),
    MOVIE("movie")
}
