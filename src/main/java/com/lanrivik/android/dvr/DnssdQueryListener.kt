/*
 * Handles answers to a DNS-SD address query. An IPv4 answer becomes a connection attempt through
 * the discovery helper at the port given at construction, and the query is then stopped. On
 * failure it stops the query and posts the pending callback to the main handler, so whoever waits
 * on discovery still gets a reply.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.log
import com.github.druk.dnssd.DNSSDService
import com.github.druk.dnssd.QueryListener
import java.net.Inet4Address
import java.net.InetAddress

class DnssdQueryListener(private val helper: DvrDiscovery.DiscoveryHelper, private val port: Int): QueryListener {
    override fun operationFailed(service: DNSSDService?, errorCode: Int) {
        log(helper.logTag, "DNSSD Query failed: errorCode=$errorCode")
        if (service != null)
            service.stop()
        DvrDiscovery.mainHandler.post { DvrDiscovery.invokePendingCallback() }
    }

    override fun queryAnswered(service: DNSSDService?, flags: Int, ifIndex: Int, fullName: String?, rrtype: Int, rrclass: Int, rdata: ByteArray?, ttl: Int) {
        log(helper.logTag, "DNSSD Queried: fullName=$fullName rrtype=$rrtype rrclass=$rrclass ttl=$ttl rdataLen=${rdata?.size}")
        if (rdata != null) {
            val inetAddr = InetAddress.getByAddress(rdata)
            // IPv6 answers are skipped and leave the query running, so a later IPv4 answer can
            // still connect.
            if (inetAddr is Inet4Address) {
                val addr = inetAddr.hostAddress
                helper.connectToHost(addr, port)
                if (service != null)
                    service.stop()

            }
        }
    }
}
