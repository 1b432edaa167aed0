/*
 * Decodes a JSON array of Group from a Ktor byte channel on the IO dispatcher. The moshi flag
 * picks the parser: Moshi over an Okio buffered source, or Gson over a reader using the response
 * charset. Either path may return null, and parse exceptions reach the caller.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.InputStreamReader
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

internal suspend fun readGroupsJson(
	channel: ByteReadChannel,
	moshi: Boolean,
	response: HttpResponse
): Array<Group>? = withContext(Dispatchers.IO) {
	// Reads through this stream block the thread, which is why the whole body runs under
	// Dispatchers.IO.
	@Suppress("BlockingMethodInNonBlockingContext")
	val stream = channel.toInputStream()
	if (moshi) {
		NetworkConfig.getMoshi().adapter(Array<Group>::class.java)
			.fromJson(stream.source().buffer())
	} else {
		val gson = Gson()
		// falls back to UTF-8 when the response names no charset
		val reader = InputStreamReader(channel.toInputStream(), response.charset() ?: Charsets.UTF_8)
		gson.fromJson(reader.buffered(131072), Array<Group>::class.java)
	}
}
