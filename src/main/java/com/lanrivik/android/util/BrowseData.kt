package com.lanrivik.android.util

/**
 * NSD information. Refer to the mDNS documentation.
 */
data class BrowseData(
    val flags: Int,
    val ifIndex: Int,
    val serviceName: String,
    val regType: String,
    val domain: String
)
