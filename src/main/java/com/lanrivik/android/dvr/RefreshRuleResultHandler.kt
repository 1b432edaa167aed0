/*
 * Merges a newly parsed rule into the client's rule map, keyed by the rule's ID, then runs the
 * callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

internal class RefreshRuleResultHandler(
    private val rule: Rule?,
    private val client: Client,
    private val id: String,
    private val callback: () -> Unit,
) {
    suspend operator fun invoke() {
        val newRule = rule
        // A null rule only logs an error and leaves the map unchanged.
        if (newRule == null) {
            logError(client.tag, "Rule $id error: null")
        } else {
            // If an entry already exists, copyFrom updates it in place, so the map keeps the same
            // Rule object; otherwise the new rule is inserted.
            val existingRule = client.rules[newRule.ID]
            if (existingRule != null) {
                existingRule.copyFrom(newRule)
            } else {
                client.rules[newRule.ID] = newRule
            }
        }

        // The callback runs on both the null and non-null paths.
        callback()
    }
}
