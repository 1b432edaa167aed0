/*
 * Applies a parsed rule: copies its paused flag to the local rule, stores it in client.rules by ID
 * and posts RuleUpdated, or logs a null input, then runs the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage

class ApplyRuleUpdate(
        private val json: Any?,
        private val client: Client,
        private val rule: Rule,
        private val callback: (() -> Unit)?,
) {
    fun run() {
        json?.let {
            val updated = it as Rule

            rule.Paused = updated.Paused
            client.rules[updated.ID] = updated
            lib.rxbus.core.RxBus.post(RuleUpdated(updated.ID))

        } ?: logMessage(client.tag, "Rule update paused error: $json")

        callback?.invoke()
    }
}
