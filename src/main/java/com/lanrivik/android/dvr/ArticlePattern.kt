/*
 * Holds one regex matching a leading "The", "A" or "An" followed by whitespace.
 */
package com.lanrivik.android.dvr

object ArticlePattern {
    val articlePattern = Regex("^(The|An?)\\s")
}
