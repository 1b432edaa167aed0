package com.lanrivik.android.dvr

import com.lanrivik.android.hdhr.Device
import com.lanrivik.android.util.BusyGate
import com.lanrivik.android.util.GuideProvider

// Refreshes the guide when devices were found and withGuide is set; otherwise releases the gate.
internal class RefreshDevicesCallback(
    private val withGuide: Boolean,
    private val g: BusyGate
) : Function1<Array<Device>?, Unit> {

    override fun invoke(devices: Array<Device>?) {
        // A null or empty device array, or withGuide off, releases g at once. Otherwise g is
        // released after ensureRefreshed calls back.
        if (devices != null && devices.isNotEmpty() && withGuide) {
            GuideProvider.ensureRefreshed(RefreshDevicesCompletion(g))
        } else {
            g.release()
        }
    }
}
