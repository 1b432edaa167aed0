package com.lanrivik.android.dvr

import com.lanrivik.android.util.BusyGate

// Fetches up-next before releasing the gate when withUpNext is set; otherwise releases it at once.
internal class RefreshUpNextCallback(
    private val withUpNext: Boolean,
    private val service: DvrClient,
    private val g: BusyGate
) : Function0<Unit> {

    fun run() {
        // With withUpNext set, g stays held until fetchUpNext calls RefreshUpNextCompletion.
        // Otherwise it is released now.
        if (withUpNext) {
            service.fetchUpNext(RefreshUpNextCompletion(g))
        } else {
            g.release()
        }
    }

    override fun invoke() {
        run()
    }
}
