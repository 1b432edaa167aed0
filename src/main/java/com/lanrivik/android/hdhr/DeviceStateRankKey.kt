package com.lanrivik.android.hdhr

// Sort key: legacy devices rank 3, CableCARD devices 2, all others 1.
internal object DeviceStateRankKey : (Device) -> Comparable<*> {
    override fun invoke(d: Device): Comparable<*> {
        // isLegacy is checked first, so a legacy CableCARD device still ranks 3.
        return if (d.isLegacy) 3 else if (d.isCableCard3) 2 else 1
    }
}
