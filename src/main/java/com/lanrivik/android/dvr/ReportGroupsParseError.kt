/*
 * On the main thread, logs a Moshi data error twice, once as an HTTP exception naming the verb and
 * URI and once under the client's tag, then runs the optional callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logException
import com.squareup.moshi.JsonDataException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportGroupsParseError(
	verb: String,
	uri: String,
	error: JsonDataException,
	client: Client,
	callback: (() -> Unit)?,
) {
	withContext(Dispatchers.Main) {
		logException(
			"HTTP",
			"parse error during $verb $uri",
			error
		)
		client.tag.also { logError(it, "Groups error: $error") }
		callback?.also { it.invoke() }
	}
}
