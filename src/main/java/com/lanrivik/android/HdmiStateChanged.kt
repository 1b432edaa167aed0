/*
 * Event carrying whether HDMI output is available; it defaults to false.
 */
package com.lanrivik.android

data class HdmiStateChanged(val available: Boolean = false)
