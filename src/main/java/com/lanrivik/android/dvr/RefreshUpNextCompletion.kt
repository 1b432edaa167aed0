package com.lanrivik.android.dvr

import com.lanrivik.android.util.BusyGate

// Inner completion for up-next fetch in refresh: releases gate after fetchUpNext.
internal class RefreshUpNextCompletion(
    private val g: BusyGate
) : Function0<Unit> {

    /**
     * Releases g once fetchUpNext has called back; invoke delegates here.
     */
    fun run() {
        g.release()
    }

    override fun invoke() {
        run()
    }
}
