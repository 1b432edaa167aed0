/*
 * Finds TV app instances on the local network over DNS-SD and sends HTTP POST requests to them.
 * browse turns a DNS-SD browse into a flow of Found and Lost events. tvScanner folds those events
 * into the current list of TvAppInfo. For each Found event it calls awaitResolve, then
 * awaitQueryRecord, then getAddress to get a host, an IPv4 address and a port. The two await
 * helpers turn one-shot DNSSD callbacks into cancellable suspensions, and each stops its DNSSD
 * service once it is answered, fails or is cancelled.
 */
package com.lanrivik.android.util

import com.github.druk.dnssd.DNSSD
import com.github.druk.dnssd.DNSSDException
import com.github.druk.dnssd.DNSSDService
import com.github.druk.dnssd.QueryListener
import com.github.druk.dnssd.ResolveListener
import io.ktor.client.request.post
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.callbackFlow

@Suppress("OPT_IN_USAGE")
private suspend fun getAddress(bytes: ByteArray): String {
    // InetAddress.getByAddress returns an Inet4Address for 4 bytes and an Inet6Address for 16
    // bytes, so only 4-byte rdata yields a dotted-quad string. Any other length throws
    // UnknownHostException.
    return withContext(Dispatchers.IO) {
        val addr = InetAddress.getByAddress(bytes)
        if (addr is Inet4Address) {
            return@withContext addr.hostAddress ?: throw UnknownHostException()
        } else {
            throw UnknownHostException()
        }
    }
}

@Suppress("OPT_IN_USAGE")
@Throws(DNSSDException::class)
private suspend fun awaitQueryRecord(dnssd: DNSSD, data: ResolveData): DnsRecordData {
    // Both callbacks check isActive first, so only the first usable answer or failure resumes the
    // coroutine. Any later callbacks are ignored.
    return suspendCancellableCoroutine { continuation ->
        // rrtype 1 (A record), rrclass 1 (IN)
        val service = dnssd.queryRecord(
            data.flags, data.ifIndex, data.hostName, 1, 1,
            object : QueryListener {
                override fun operationFailed(service: DNSSDService?, errorCode: Int) {
                    if (!continuation.isActive) {
                        return
                    }
                    service?.stop()
                    continuation.resumeWithException(Throwable())
                }

                override fun queryAnswered(
                    service: DNSSDService?, flags: Int, ifIndex: Int, fullName: String?,
                    rrtype: Int, rrclass: Int, rdata: ByteArray?, ttl: Int
                ) {
                    // Answers with the lowest flag bit set are skipped
                    if (flags and 1 == 1) {
                        // Returning here leaves the continuation pending and the query running, so
                        // a later answer can still resume it.
                        return
                    }

                    if (!continuation.isActive) {
                        return
                    }
                    // The query is stopped before resuming so that no more answers arrive for a
                    // coroutine that has already finished.
                    service?.stop()

                    if (fullName == null || rdata == null) {
                        // A bare Throwable signals the failure; tvScanner's runCatching turns it
                        // into an empty result.
                        continuation.resumeWithException(Throwable())
                    } else {
                        continuation.resume(
                            DnsRecordData(
                                flags,
                                ifIndex,
                                fullName,
                                rrtype,
                                rrclass,
                                rdata,
                                ttl,
                            )
                        )
                    }
                }
            })

        // This is registered after queryRecord returns so that service exists. If queryRecord
        // throws DNSSDException, the exception leaves this function instead.
        continuation.invokeOnCancellation {
            service.stop()
        }
    }
}

suspend fun TvAppInfo.requestChannel(number: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        runCatching {
            val url = "http://${host}:${port}/api/play/channel/$number"
            NetworkConfig.httpClient.post<Unit>(url)
        }
    }
}

suspend fun TvAppInfo.requestRecording(id: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        runCatching {
            // id is placed into the path unencoded, the same way as in requestChannel.
            val url = "http://${host}:${port}/api/play/recording/$id"
            NetworkConfig.httpClient.post<Unit>(url)
        }
    }
}

/**
 * The browse keeps running until the collector stops or BrowseCallback cancels the scope.
 * awaitClose then stops the DNSSD service.
 */
private fun browse(dnssd: DNSSD, serviceType: String): Flow<LookupResult> = callbackFlow {
    val service = dnssd.browse(serviceType, BrowseCallback(this))
    awaitClose { service.stop() }
}

@Suppress("OPT_IN_USAGE")
@Throws(DNSSDException::class)
private suspend fun awaitResolve(dnssd: DNSSD, data: BrowseData): ResolveData {
    // Same suspension pattern as awaitQueryRecord, but it waits for a single resolve answer.
    return suspendCancellableCoroutine { continuation ->
        val service =
            dnssd.resolve(data.flags, data.ifIndex, data.serviceName, data.regType, data.domain,
                object : ResolveListener {
                    override fun operationFailed(service: DNSSDService?, errorCode: Int) {
                        if (!continuation.isActive) {
                            return
                        }
                        service?.stop()
                        continuation.resumeWithException(Throwable())
                    }

                    override fun serviceResolved(
                        service: DNSSDService?,
                        flags: Int,
                        ifIndex: Int,
                        fullName: String?,
                        hostName: String?,
                        port: Int,
                        txtRecord: Map<String, String>?
                    ) {
                        if (!continuation.isActive) {
                            return
                        }
                        service?.stop()

                        // A port of 0 or below counts as a failed resolve.
                        if (fullName == null || hostName == null || port <= 0) {
                            continuation.resumeWithException(Throwable())
                        } else {
                            continuation.resume(
                                ResolveData(
                                    flags,
                                    ifIndex,
                                    fullName,
                                    hostName,
                                    port
                                )
                            )
                        }
                    }

                })

        continuation.invokeOnCancellation {
            service.stop()
        }
    }
}

fun DNSSD.tvScanner(): Flow<List<TvAppInfo>> {
    // scan emits an empty list first and then a new list after each event. Each Found event is
    // resolved inside the fold, so later events wait until its lookups finish.
    return browse(this, "_channels_app._tcp.").scan(listOf()) { state, event ->
        when (event) {
            is LookupResult.Found -> {
                // Any failure in the resolve, query or address step gives an empty list instead of
                // an error.
                val result = runCatching {
                    val data = awaitResolve(this@tvScanner, event.data)
                    val record = awaitQueryRecord(this@tvScanner, data)
                    val address = getAddress(record.rdata)
                    listOf(TvAppInfo(event.name, address, data.port))
                }.getOrDefault(listOf())

                // Filtering by name before appending keeps at most one entry per name and moves a
                // refreshed entry to the end. A failed lookup also removes the old entry: with
                // state [A] and a Found for A that fails, the result is [].
                state.filter { it.name != event.name } + result
            }
            is LookupResult.Lost -> state.filter { it.name != event.name }
        }
    }
}
