/*
 * Merges parsed data into the existing group, posts GroupUpdated, then calls back; null stops
 * early.
 */
package com.lanrivik.android.dvr

import lib.rxbus.core.RxBus

internal fun UpdateGroupWatchedSuccess(
    json: Any?,
    group: Group,
    callback: (() -> Unit)?,
) {
    val responseGroup = json as Group? ?: return
    group.updateFrom(responseGroup)
    RxBus.post(GroupUpdated(group.ID))
    callback?.invoke()
}
