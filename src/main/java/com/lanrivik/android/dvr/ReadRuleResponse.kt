/*
 * Decodes a rule response body on Dispatchers.IO, then passes the result to a handler on
 * Dispatchers.Main. ReadRuleResponse parses with ParseRuleFromChannel and applies the result
 * through ApplyRuleUpdate, so a null parse ends in a logged error. ReadCreatedRuleResponse uses
 * ParseRuleJson and NotifyRuleCreated instead.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReadRuleResponse(
        private val channel: ByteReadChannel,
        private val moshi: Boolean,
        private val response: HttpResponse,
        private val client: Client,
        private val rule: Rule,
        private val callback: (() -> Unit)?,
) {
    suspend fun run() {
        val rule = withContext(Dispatchers.IO) {
            ParseRuleFromChannel(channel, moshi, response).parse()
        }

        withContext(Dispatchers.Main) {
            ApplyRuleUpdate(rule, client, this@ReadRuleResponse.rule, callback).run()
        }
    }
}

class ReadCreatedRuleResponse(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse,
    private val client: Client,
    private val callback: ((Rule?) -> Unit)?
) {
    suspend fun run() {
        val rule = withContext(Dispatchers.IO) {
            ParseRuleJson(
                channel,
                moshi,
                response
            ).run()
        }

        withContext(Dispatchers.Main) {
            NotifyRuleCreated(
                rule,
                client,
                callback
            ).run()
        }
    }
}
