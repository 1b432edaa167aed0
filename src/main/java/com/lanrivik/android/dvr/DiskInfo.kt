package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

/**
 * Written from its callers (DiskInfoJsonAdapter, SettingsFragment): byte counts of the DVR's disk.
 */
@JsonClass(generateAdapter = true)
data class DiskInfo(
        val free: Long,
        val total: Long,
        val used: Long
)
