/*
 * Stores a parsed Up Next array on the client, reusing recordings already in its map, then posts
 * UpNextRefreshed; a null result is logged instead.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import lib.rxbus.core.EventBus

internal class UpNextResultHandler(
		private val json: Any?,
		private val client: Client,
		private val callback: (() -> Unit)?
) {
	fun run() {
		// A null result passes to the error branch, and a non-array value makes this cast throw.
		val upNext = json as Array<Recording>?
		if (upNext != null) {
			// Prefer the instance already held in the recording map so entries stay shared
			client.upNextRecordings = upNext.map {
				if (!client.recordings.containsKey(it.recordingId)) {
					client.recordings[it.recordingId] = it
				}

				return@map client.recordings[it.recordingId] ?: it
			}.toTypedArray()
			EventBus.post(UpNextRefreshed())
		} else {
			logError(client.tag, "Up Next error: $json")
		}

		// Runs whether or not a result arrived.
		callback?.invoke()
	}
}
