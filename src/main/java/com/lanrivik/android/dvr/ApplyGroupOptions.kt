/*
 * Applies parsed group options: copies them into the group, posts GroupUpdated with its ID, then
 * runs the callback.
 */
package com.lanrivik.android.dvr

import lib.rxbus.core.RxBus

internal class ApplyGroupOptions(private val json: Any?, private val group: Group, private val callback: (() -> Unit)?) {
    operator fun invoke() {
        // A null result skips the update, the post and the callback.
        val groupOptions = json as Group?
        if (groupOptions != null) {
            group.updateFrom(groupOptions)

            RxBus.post(GroupUpdated(id = group.ID))

            callback?.invoke()
        }
    }
}
