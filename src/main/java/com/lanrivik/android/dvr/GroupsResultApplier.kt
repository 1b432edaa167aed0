/*
 * On the main thread, logs a null result or replaces client.groups with a mutable map keyed by
 * group ID, where the last of any duplicate IDs wins, then always runs the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyGroupsResult(
	client: Client,
	groups: Array<Group>?,
	callback: (() -> Unit)?,
) {
	withContext(Dispatchers.Main) {
		if (groups == null) {
			client.tag.also { logError(it, "Groups error: null") }
		} else {
			client.groups = (
				groups.map { group ->
					Pair(
						group.ID,
						group
					)
				}.toMap().toMutableMap()
			)
		}
		callback?.also { it.invoke() }
	}
}
