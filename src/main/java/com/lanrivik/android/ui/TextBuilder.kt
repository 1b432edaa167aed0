/*
 * Collects three strings, each empty by default, and packs them in order into a Feature.
 */
package com.lanrivik.android.ui

class TextBuilder {
    var firstValue = ""
    var secondValue = ""
    var thirdValue = ""

    fun build() = Feature(firstValue, secondValue, thirdValue)
}
