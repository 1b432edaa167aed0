package com.lanrivik.android.dvr

import lib.rxbus.core.RxBus

// Finishes the refresh, posts DVRRefreshed and invokes the completion callback.
internal class RefreshFinishCallback(
    private val repository: DvrClient,
    private val callback: (() -> Unit)?
) : Function0<Unit> {

    override fun invoke() {
        // The event pipe starts before the event is posted and before the callback.
        repository.startEventPipe()
        RxBus.post(DVRRefreshed())
        // A null callback is skipped; the event is still posted.
        callback?.invoke()
    }
}
