package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

internal fun handleRulesResult(
    rules: Array<Rule>?,
    client: Client,
    callback: (() -> Unit)?
) {
    if (rules == null) {
        logError(client.tag, "Rules error: $rules")
    } else {
        // Store the rules based on their id so they can be easily looked up/changed later
        val rulesDict = rules.map { it.ID to it }.toMap().toMutableMap()

        client.rules = rulesDict
    }

    // Runs whether or not any rules were stored.
    callback?.invoke()
}
