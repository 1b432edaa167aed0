/*
 * Channel flag values, each pairing a config code with an hdhr code.
 */
package com.lanrivik.android

enum class ChannelFlag(val config: String, val hdhr: String) {
    NONE("", "-"),
    FAVORITE("f", "+"),
    HIDDEN("h", "x");
}
