/*
 * Stores parsed rules on the client keyed by ID, with later duplicates winning; null input is only
 * logged.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage

internal fun rulesApplier(rules: Array<Rule>?, client: Client, callback: (() -> Unit)?) {
    if (rules == null)
        logMessage(client.tag, "Rules error: null")
    else
        client.rules = rules.map { it.ID to it }.toMap().toMutableMap()

    callback?.invoke()
}
