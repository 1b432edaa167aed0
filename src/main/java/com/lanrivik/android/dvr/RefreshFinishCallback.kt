package com.lanrivik.android.dvr

import d.b.a.a.e

// Finishes the refresh, posts DvrRefreshedEvent and invokes the completion callback.
internal class RefreshFinishCallback(
    private val repository: DvrClient,
    private val callback: (() -> Unit)?
) : Function0<Unit> {

    override fun invoke() {
        // finishRefresh runs before the event is posted and before the callback.
        repository.finishRefresh()
        e.d(DvrRefreshedEvent())
        // A null callback is skipped; the event is still posted.
        callback?.invoke()
    }
}
