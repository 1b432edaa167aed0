/*
 * Copies a parsed group into the existing one, posts GroupUpdated with its ID, then runs the
 * callback.
 */
package com.lanrivik.android.dvr

import lib.rxbus.core.RxBus

class GroupUpdateApplier(
    private val json: Any?,
    private val group: Group,
    private val callback: (() -> Unit)?
) {
    operator fun invoke() {
        // A null result skips everything, and a non-Group value throws ClassCastException.
        val updatedGroup = json as Group?
        if (updatedGroup != null) {
            group.updateFrom(updatedGroup)
            RxBus.post(GroupUpdated(group.ID))
            callback?.invoke()
        }
    }
}
