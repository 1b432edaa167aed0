package com.lanrivik.android.util

/**
 * NSD information. Refer to the mDNS documentation.
 */
internal data class DnsRecordData(val flags: Int,
                                   val ifIndex: Int,
                                   val fullName: String,
                                   val rrType: Int,
                                   val rrClass: Int,
                                   val rdata: ByteArray,
                                   val ttl: Int)
