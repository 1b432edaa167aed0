/*
 * Event carrying a rule's id and whether that rule was deleted.
 */
package com.lanrivik.android.dvr

data class RuleUpdated(
    val id: String,
    val isDeleted: Boolean = false
)
