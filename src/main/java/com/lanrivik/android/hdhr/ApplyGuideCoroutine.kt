/*
 * Stores parsed stations on HdhrDiscovery, rebuilds the guide, then runs the optional callback.
 */
package com.lanrivik.android.hdhr

@Suppress("UNCHECKED_CAST")
internal suspend fun applyGuide(json: Any?, callback: (() -> Unit)?) {
    HdhrDiscovery.stations = json as Array<GuideStation>?
    HdhrDiscovery.buildGuide()
    callback?.invoke()
}
