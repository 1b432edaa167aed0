/*
 * Forwards the events of a DNS-SD browse into a coroutine producer channel. Each found service
 * becomes a Found event carrying its browse data, and each lost service becomes a Lost event
 * carrying its name.
 */
package com.lanrivik.android.util

import com.github.druk.dnssd.BrowseListener
import com.github.druk.dnssd.DNSSDService
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope

class BrowseCallback(private val channel: ProducerScope<LookupResult>): BrowseListener {
    /**
     * Cancelling the producer scope ends the surrounding callbackFlow, so one browse failure stops
     * the whole scan.
     */
    override fun operationFailed(service: DNSSDService?, errorCode: Int) {
        channel.cancel()
    }

    override fun serviceFound(
        service: DNSSDService?, flags: Int, ifIndex: Int, serviceName: String?, regType: String?,
        domain: String?
    ) {
        // A found service with any null name, type or domain sends nothing.
        if (serviceName == null || regType == null || domain == null) {
            return
        } else {
            // trySend does not suspend, and its result is ignored here.
            channel.trySend(
                LookupResult.Found(
                    BrowseData(
                        flags = flags,
                        ifIndex = ifIndex,
                        serviceName = serviceName,
                        regType = regType,
                        domain = domain,
                    )
                )
            )
        }
    }

    override fun serviceLost(
        service: DNSSDService?, flags: Int, ifIndex: Int, serviceName: String?, regType: String?,
        domain: String?
    ) {
        // A lost event needs only the service name, because consumers match entries by name.
        if (serviceName == null) {
            return
        } else {
            channel.trySend(LookupResult.Lost(serviceName))
        }
    }
}
