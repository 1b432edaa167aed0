package com.lanrivik.android.ui

/**
 * Utility for formatting count labels with proper pluralization.
 */
object CountFormatter {
    fun formatCount(count: Int, noun: String, pluralRes: String? = null): String {
        // Zero takes the plural ("0 files") and negative counts stay singular.
        val word = if (count > 1 || count == 0) (pluralRes ?: noun + "s") else noun
        return "$count $word"
    }
}
