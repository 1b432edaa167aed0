// Replacement for com.github.druk.dnssd.DNSSD and DNSSDBindable (dnssd library, not served by any
// registry here): DNS-SD browse, resolve, address query and registration, handed on to JmDNS. Only the members
// the app calls. Listeners are called on worker threads.
package com.github.druk.dnssd

import android.content.Context
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import kotlin.concurrent.thread

abstract class DNSSD {
    init {
        // JmDNS announces itself for some seconds before it browses; start it at once.
        thread(isDaemon = true, name = "DNSSD start") { runCatching { jmdns() } }
    }

    private class Operation(private val onStop: () -> Unit = {}) : DNSSDService {
        @Volatile var stopped = false

        override fun stop() {
            if (!stopped) onStop()
            stopped = true
        }
    }

    /** Browses for [regType] (e.g. "_http._tcp.") in the local domain. */
    @Throws(DNSSDException::class)
    fun browse(regType: String, listener: BrowseListener): DNSSDService {
        val mdns = jmdns()
        val type = regType + DOMAIN
        lateinit var op: Operation
        val serviceListener = object : ServiceListener {
            override fun serviceAdded(event: ServiceEvent) {
                callbacks.execute { if (!op.stopped) listener.serviceFound(op, FLAG_ADD, 0, event.name, regType, DOMAIN) }
            }

            override fun serviceRemoved(event: ServiceEvent) {
                callbacks.execute { if (!op.stopped) listener.serviceLost(op, 0, 0, event.name, regType, DOMAIN) }
            }

            override fun serviceResolved(event: ServiceEvent) {}
        }
        op = Operation { mdns.removeServiceListener(type, serviceListener) }
        mdns.addServiceListener(type, serviceListener)
        return op
    }

    /** Looks up the host, port and TXT record of a service found by [browse]. */
    fun resolve(flags: Int, ifIndex: Int, serviceName: String, regType: String, domain: String,
                listener: ResolveListener): DNSSDService {
        val op = Operation()
        thread(isDaemon = true, name = "DNSSD resolve") {
            val info = try {
                jmdns().getServiceInfo(regType + domain, serviceName, RESOLVE_TIMEOUT_MS)
            } catch (e: DNSSDException) {
                null
            }
            if (op.stopped) return@thread
            val host = info?.server
            if (info == null || host == null) {
                listener.operationFailed(op, ERR_TIMEOUT)
            } else {
                hostAddresses[host] = info.inetAddresses.toList()
                val txt = info.propertyNames.toList().associateWith { info.getPropertyString(it) ?: "" }
                listener.serviceResolved(op, flags, ifIndex, info.qualifiedName, host, info.port, txt)
            }
        }
        return op
    }

    /** Announces a service of [regType] named [serviceName] on [port] of this host, until the registration stops. */
    fun register(serviceName: String, regType: String, port: Int, listener: RegisterListener): DNSSDService {
        val info = ServiceInfo.create(regType + DOMAIN, serviceName, port, "")
        val registration = object : DNSSDRegistration {
            @Volatile var stopped = false

            override fun stop() {
                stopped = true
                runCatching { jmdns().unregisterService(info) }
            }
        }
        thread(isDaemon = true, name = "DNSSD register") {
            try {
                jmdns().registerService(info)
                if (!registration.stopped) listener.serviceRegistered(registration, 0, info.name, regType, DOMAIN)
            } catch (e: Exception) {
                listener.operationFailed(registration, ERR_UNKNOWN)
            }
        }
        return registration
    }

    /** Answers an address record query (rrtype 1 = A, 28 = AAAA) for a host named by [resolve]. */
    fun queryRecord(flags: Int, ifIndex: Int, fullName: String, rrtype: Int, rrclass: Int,
                    listener: QueryListener): DNSSDService {
        val op = Operation()
        thread(isDaemon = true, name = "DNSSD query") {
            val answers = hostAddresses[fullName].orEmpty()
                .filter { rrtype == 1 && it is Inet4Address || rrtype == 28 && it is Inet6Address }
            if (answers.isEmpty() && !op.stopped) listener.operationFailed(op, ERR_NO_SUCH_RECORD)
            for (address in answers) {
                if (op.stopped) break
                listener.queryAnswered(op, FLAG_ADD, ifIndex, fullName, rrtype, rrclass, address.address, TTL)
            }
        }
        return op
    }

    companion object {
        const val DOMAIN = "local."
        const val FLAG_ADD = 2
        const val TTL = 120
        const val RESOLVE_TIMEOUT_MS = 6000L
        const val ERR_NO_SUCH_RECORD = -65554
        const val ERR_TIMEOUT = -65568
        const val ERR_UNKNOWN = -65537

        /** Browse events are handed on here, in order and never inside browse() itself. */
        val callbacks: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "DNSSD").apply { isDaemon = true } }

        /** Addresses of the hosts named by resolved services, by host name. */
        val hostAddresses = ConcurrentHashMap<String, List<InetAddress>>()

        /** One JmDNS for the process, on this machine's loopback address, where the stand-ins advertise. */
        var mdns: JmDNS? = null

        @Synchronized
        @Throws(DNSSDException::class)
        fun jmdns(): JmDNS = mdns ?: try {
            JmDNS.create(InetAddress.getLoopbackAddress()).also { mdns = it }
        } catch (e: IOException) {
            throw DNSSDException("JmDNS failed to start", e)
        }
    }
}

/** The DNSSD the app creates with a Context. */
class DNSSDBindable(@Suppress("UNUSED_PARAMETER") context: Context) : DNSSD()
