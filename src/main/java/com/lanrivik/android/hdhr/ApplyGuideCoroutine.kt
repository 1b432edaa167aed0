package com.lanrivik.android.hdhr

@Suppress("UNCHECKED_CAST")
internal suspend fun applyGuide(json: Any?, callback: (() -> Unit)?) {
    // json must be an Array<GuideStation> or null. Any other type throws here.
    HdhrDiscovery.setStations(json as Array<GuideStation>?)
    HdhrDiscovery.onGuideChanged(HdhrDiscovery)
    callback?.invoke()
}
