/*
 * Applies a parsed delete result by removing the rule from the client's rules by ID and posting
 * RuleUpdated on the RxBus; a null result is only logged.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

fun DeleteRuleResultContinuation(
    json: Rule?,
    client: DvrClient,
    callback: (() -> Unit)?
) {
    when {
        json == null -> logError(client.tag, "Rule delete error: $json")
        else -> {
            client.rules.remove(json.ID)
            lib.rxbus.core.RxBus.post(RuleUpdated(json.ID, true))
        }
    }
    // Runs in both branches, so the caller is notified even when nothing was parsed.
    callback?.invoke()
}
