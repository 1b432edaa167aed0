/*
 * A named setting with an optional subtitle, a mutable current value and its allowed choices.
 */
package com.lanrivik.android.util

data class OptionValueItem(val name: String, val subtitle: String?, var value: String, val options: List<String>)
