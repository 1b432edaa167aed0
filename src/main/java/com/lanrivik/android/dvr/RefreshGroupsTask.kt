/*
 * Parses the groups JSON from the channel, then applies the result to the client; a parse
 * exception skips both the apply step and the callback.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel

internal suspend fun refreshGroupsTask(
	channel: ByteReadChannel,
	moshi: Boolean,
	response: HttpResponse,
	client: Client,
	callback: (() -> Unit)?,
) {
	val groups = readGroupsJson(channel, moshi, response)
	applyGroupsResult(client, groups, callback)
}
