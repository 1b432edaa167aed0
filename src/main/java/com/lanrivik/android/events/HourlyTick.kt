/*
 * Immutable event value carrying one Long timestamp, now, with data-class equality.
 */
package com.lanrivik.android.events

data class HourlyTick(
        val now: Long
)
