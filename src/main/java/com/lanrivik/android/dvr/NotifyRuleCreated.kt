/*
 * Stores a created rule in the client's rules map under its ID and announces it through RxBus; a
 * null rule is only logged.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage

class NotifyRuleCreated(
    private val rule: Rule?,
    private val client: Client,
    private val callback: ((Rule?) -> Unit)?
) {

    suspend fun run() {
        if (rule != null) {
            client.rules[rule.ID] = rule

            lib.rxbus.core.RxBus.post(
                RuleUpdated(
                    rule.ID
                )
            )
        } else {
            logMessage(
                client.tag,
                "Rule create error: ${rule}"
            )
        }

        // Called in both branches, so the callback receives null on failure.
        callback?.invoke(rule)
    }

}
