package com.lanrivik.android.dvr

import com.lanrivik.android.util.BusyGate

// Inner completion for device path: releases gate after ensureRefreshed completes.
internal class RefreshDevicesCompletion(
    private val g: BusyGate
) : Function0<Unit> {

    /**
     * Released here instead of in RefreshDevicesCallback, so the gate stays held while the guide
     * refreshes.
     */
    override fun invoke() {
        g.release()
    }
}
