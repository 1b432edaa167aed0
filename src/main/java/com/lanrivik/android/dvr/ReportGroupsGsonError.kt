/*
 * On the main thread, wraps a Gson parse failure in Volley's ParseError only to format the log
 * line under the client's tag, then runs the optional callback.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logError
import com.google.gson.JsonParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportGroupsGsonError(
	error: JsonParseException,
	client: Client,
	callback: (() -> Unit)?
) {
	withContext(Dispatchers.Main) {
		ParseError(error).also { parseError ->
			client.tag.also { logError(it, "Groups error: $parseError") }
			callback?.also { it() }
		}
	}
}
