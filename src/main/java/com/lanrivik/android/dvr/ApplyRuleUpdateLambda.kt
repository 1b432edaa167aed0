/*
 * Stores a non-null rule in client.rules by ID and announces it on RxBus; a null rule only logs.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage
import lib.rxbus.core.RxBus

internal suspend fun applyRuleUpdate(rule: Rule?, client: Client, callback: (() -> Unit)?) {
    if (rule != null) {
        client.rules[rule.ID] = rule
        RxBus.post(RuleUpdated(rule.ID))
    } else {
        logMessage(client.tag, "Rule update error: $rule")
    }

    // The callback runs on both paths.
    callback?.invoke()
}
