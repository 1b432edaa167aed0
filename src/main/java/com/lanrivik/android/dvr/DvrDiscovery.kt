/*
 * Finds the DVR server the app talks to and keeps it in the shared server field as a DvrClient.
 * init first tries the saved manual URL by fetching its /status. It also builds a DiscoveryHelper
 * that browses mDNS for the DVR service type through one of three backends: DNSSD by default,
 * Android NSD, or JmDNS. A single stored pendingCallback runs at most once per store. It is
 * released by connectToHost, useSaved, a failed resolve, or the one-second timeout in
 * refreshDiscovery. The helper's start, stop and found callbacks share state through the
 * discovering and serviceFound flags, and the object also builds the remote-access confirm request
 * and the connect and failure dialogs.
 */
package com.lanrivik.android.dvr

import android.content.Context
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentManager
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.httpClient
import com.lanrivik.android.util.findIpv4Address
import com.lanrivik.android.util.automatedTest
import com.lanrivik.android.util.localIpAddress
import com.lanrivik.android.util.logDebug
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.mockTime
import com.github.druk.dnssd.BrowseListener
import com.github.druk.dnssd.DNSSD
import com.github.druk.dnssd.DNSSDBindable
import com.github.druk.dnssd.DNSSDException
import com.github.druk.dnssd.DNSSDService
import com.github.druk.dnssd.QueryListener
import com.github.druk.dnssd.ResolveListener
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.utils.io.ByteReadChannel
import java.net.InetAddress
import java.net.URL
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DvrDiscovery {
    val logTag get() = "DVR"

    /**
     * Wraps one mDNS backend, picked once in init: DNSSD when useDnssd is true, NSD only when
     * useDnssd is false and useNsd is true, otherwise JmDNS. It is registered as the listener of
     * only the chosen backend, and only that backend's lateinit fields are set, so reading another
     * backend's field throws UninitializedPropertyAccessException.
     */
    class DiscoveryHelper(c: Context, private val useNsd: Boolean = false, private val useDnssd: Boolean = true) : ServiceListener, NsdManager.DiscoveryListener, BrowseListener {
        private lateinit var dnssd: DNSSD
        private lateinit var nsdManager: NsdManager
        private lateinit var multicastLock: WifiManager.MulticastLock
        private lateinit var jmDns: JmDNS
        val logTag get() = "DiscoveryHelper"
        /**
         * Handle of the running DNSSD browse, kept so stopDiscovery can stop it; it is nulled
         * after stopping.
         */
        private var browseService: DNSSDService? = null

        /**
         * JmDNS reports a resolved service here. Only the first IPv4 address is used; a service
         * with no IPv4 address returns early, so nothing connects and browsing keeps running.
         */
        override fun serviceResolved(event: ServiceEvent?) {
            event ?: return
            val info = event.info ?: return
            logDebug(logTag, "serviceResolved: ${event.name} = ${info.inetAddresses?.joinToString(", ")} (${info.propertyNames?.toList()?.joinToString(", ") {
                    "$it: ${event.info.getPropertyString(it)}" } })")

            val wantedAddress = info.inet4Addresses.firstOrNull() ?: return

            connectToHost(wantedAddress.hostAddress, info.port)
            stopDiscovery()
        }

        override fun serviceRemoved(event: ServiceEvent?) {
            logDebug(logTag, "serviceRemoved: ${event?.name}")
        }

        /**
         * Marks a find right away, so the one-second timeout in refreshDiscovery does not release
         * the caller while the resolve is still pending.
         */
        override fun serviceAdded(event: ServiceEvent?) {
            serviceFound = true
            logDebug(logTag, "serviceAdded: ${event?.name} (${event?.type})")
        }

        init {
            if(useDnssd) {
                dnssd = DNSSDBindable(c)
            } else if (useNsd) {
                nsdManager = c.getSystemService(Context.NSD_SERVICE) as NsdManager
            } else {
                logDebug(logTag, "init: create multicast lock")
                val wifi = c.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // The lock is reference counted, so each acquire in startDiscovery needs one
                // release in stopDiscovery; the discovering flag keeps the two paired.
                multicastLock = wifi.createMulticastLock("com.lanrivik.multicastlock").apply {
                    setReferenceCounted(true)
                }

                logDebug(logTag, "init: create jmdns thread")
                // JmDNS.create runs on a separate thread, but join() blocks the constructor until
                // it returns or fails. On failure jmDns stays unset, and startDiscovery later
                // returns early.
                thread(isDaemon = false) {
                    try {
                        logDebug("JMDNS", "starting..")
                        val ipv4Address = findIpv4Address()
                        logDebug("JMDNS", "local ipv4 address: $ipv4Address")

                        jmDns = JmDNS.create(ipv4Address, null)
                        logDebug("JMDNS", "ready!")
                    } catch (e: Exception) {
                        logError(logTag, "Failed to start JmDNS", e)
                    }
                }.join()
            }
        }

        /**
         * Starts the chosen backend's browse and then sets discovering, which stopDiscovery checks
         * before undoing anything.
         */
        fun startDiscovery() {
            when {
                useDnssd -> {
                    try {
                        // Finds arrive in serviceFound and losses in serviceLost below.
                        browseService = dnssd.browse(serviceType, this)
                    } catch (e: DNSSDException) {
                        logError(logTag, "DNSSD browse failed", e)
                    }
                }
                useNsd -> {
                    try {
                        // NSD answers through onDiscoveryStarted, onServiceFound and the failure
                        // callbacks. An IllegalArgumentException from this call is swallowed, and
                        // discovering is still set.
                        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this)
                    } catch (e: IllegalArgumentException) {
                        // ignored
                    }
                }
                else -> {
                    // When JmDNS.create failed in init, returning here leaves discovering false
                    // and the lock unacquired.
                    if (!::jmDns.isInitialized) return

                    logDebug(logTag, "Discovery started for $serviceType")

                    // JmDNS takes the type with its domain, giving "_channels_dvr._tcp.local.".
                    jmDns.addServiceListener("${serviceType}local.", this)
                    multicastLock.acquire()
                }
            }

            discovering = true
        }

        /**
         * Does nothing unless discovering, so the lock is never released twice and the repeated
         * stop calls from the found and resolved callbacks do no harm.
         */
        fun stopDiscovery() {
            if(!discovering) return

            logDebug(logTag, "Discovery stopped for $serviceType")

            when {
                useDnssd -> {
                    browseService?.stop()
                    browseService = null
                }
                useNsd -> {
                    try {
                        nsdManager.stopServiceDiscovery(this)
                    } catch (e: IllegalArgumentException) {
                        // ignored
                    }
                }
                else -> {
                    jmDns.removeServiceListener("${serviceType}local.", this)
                    multicastLock.release()
                }
            }

            discovering = false
        }

        override fun onDiscoveryStarted(serviceType: String?) {
            logDebug(logTag, "Discovery started for $serviceType")
            discovering = true
        }

        override fun onDiscoveryStopped(serviceType: String?) {
            logDebug(logTag, "Discovery stopped for $serviceType")
            discovering = false
        }

        fun connectToHost(host: String, port: Int) {
            val newUrl = URL("http", host, port, "").toString()

            if (server?.baseUrl != newUrl) {
                AppSettings.localUrl = newUrl
                server?.stopEventPipe()
                server = DvrClient(newUrl)
            }
            // A server is now known, so the caller waiting in init goes on (on the main thread).
            mainHandler.post { invokePendingCallback() }
        }

        /**
         * Resolves this NSD find and then stops browsing at once, so browsing ends after the first
         * find. Because discovering is already false by then, the stopDiscovery call in
         * onServiceResolved returns early.
         */
        override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
            logDebug(logTag, "Service found: $serviceInfo")
            serviceFound = true

            nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    logDebug(logTag, "Resolve failed: $errorCode")
                    // A failed resolve still releases the waiting caller, leaving server as it
                    // was.
                    invokePendingCallback()
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    logDebug(logTag, "Resolved service: $serviceInfo")

                    var host = serviceInfo.host.hostAddress
                    // IPv6 literals are wrapped in brackets for the URL host; fe80::1 becomes
                    // [fe80::1].
                    if(host.contains(':')) host = "[$host]"

                    connectToHost(host, serviceInfo.port)
                    stopDiscovery()
                }
            })

            stopDiscovery()
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
            logDebug(logTag, "Service lost: $serviceInfo")
        }

        override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
            logDebug(logTag, "Discovery failed: Error code:$errorCode")
            discovering = false
            stopDiscovery()
        }

        override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
            logDebug(logTag, "Discovery failed: Error code:$errorCode")
            stopDiscovery()
        }

        /**
         * A browse-level DNSSD failure is only logged. If refreshDiscovery stored a callback, its
         * timeout releases the caller, because serviceFound stays false.
         */
        override fun operationFailed(service: DNSSDService?, errorCode: Int) {
            logDebug(logTag, "DNSSD failure: errorCode=$errorCode")
        }

        /**
         * DNSSD runs as a chain: the browse finds a service, the resolve gives a host name and
         * port, and a record query gives the address. Browsing stops right after the first find.
         */
        override fun serviceFound(browser: DNSSDService, flags: Int, ifIndex: Int,
                                  serviceName: String, regType: String, domain: String) {
            logDebug(logTag, "DNSSD Service found: name=$serviceName type=$regType domain=$domain flags=$flags ifIdx=$ifIndex")
            serviceFound = true

            dnssd.resolve(flags, ifIndex, serviceName, regType, domain, object : ResolveListener {
                override fun operationFailed(service: DNSSDService?, errorCode: Int) {
                    logDebug(logTag, "DNSSD Resolve failed: errorCode=$errorCode")
                    service?.stop()
                    // Each failure along the chain posts a release, so the caller is not left
                    // waiting after serviceFound has suppressed the timeout.
                    mainHandler.post { invokePendingCallback() }
                }

                override fun serviceResolved(resolver: DNSSDService?, flags: Int, ifIndex: Int,
                                             fullname: String, hostname: String, port: Int, txtRecord: Map<String, String>) {
                    logDebug(logTag, "DNSSD Resolved: fullName=$fullname hostName=$hostname port=$port txtRecord=$txtRecord flags=$flags ifIdx=$ifIndex")
                    // look up the A record of the resolved host
                    dnssd.queryRecord(flags, ifIndex, hostname, 1, 1, object : QueryListener {
                        override fun queryAnswered(query: DNSSDService?, flags: Int, ifIndex: Int, fullName: String?,
                                                   rrtype: Int, rrclass: Int, rdata: ByteArray?, ttl: Int) {
                            // The port captured from the resolve is paired with the queried
                            // address.
                            val address = InetAddress.getByAddress(rdata)
                            connectToHost(address.hostAddress, port)
                            // Stopped after the first answer, so later answers do not reconnect.
                            query?.stop()
                        }

                        override fun operationFailed(service: DNSSDService?, errorCode: Int) {
                            service?.stop()
                            mainHandler.post { invokePendingCallback() }
                        }
                    })
                    // The resolver is stopped once the query is issued; the query keeps hostname
                    // and port from this resolve.
                    resolver?.stop()
                }
            })

            stopDiscovery()
        }

        override fun serviceLost(browser: DNSSDService, flags: Int, ifIndex: Int,
                                 serviceName: String, regType: String, domain: String) {
            logDebug(logTag, "DNSSD Service lost: name=$serviceName type=$regType domain=$domain flags=$flags ifIdx=$ifIndex")
        }
    }

    /**
     * The one caller waiting for a server. Storing a new callback replaces any earlier one, which
     * then never runs.
     */
    private var pendingCallback: (() -> Unit)? = null

    /**
     * Synchronized, so two threads cannot both run the same callback. It is cleared after running,
     * so later calls do nothing until a new callback is stored.
     */
    @Synchronized
    fun invokePendingCallback() {
        pendingCallback?.let {
            it()
            pendingCallback = null
        }
    }

    /**
     * Restarts browsing from a clean state, with serviceFound reset and the helper stopped and
     * then started. If no backend reports a find within 1000 ms, the caller is released without a
     * server. Once something is found, the release comes from connectToHost or a failed resolve
     * instead. This requires discoveryHelper, which only init's last branch sets.
     */
    fun refreshDiscovery(callback: () -> Unit) {
        pendingCallback = callback

        serviceFound = false

        discoveryHelper.stopDiscovery()
        discoveryHelper.startDiscovery()

        mainHandler.postDelayed({
            if(!serviceFound) {
                // no services were discovered, so stop waiting
                invokePendingCallback()
            }
        }, 1000)
    }

    /**
     * Posts work onto the main looper; it is created on first use.
     */
    val mainHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    var server: DvrClient? = null
    lateinit var discoveryHelper: DiscoveryHelper
    var discovering = false
    var serviceFound = false
    val hasServer get() = server != null
    /**
     * False when there is no server; true only when the server reports DVR enabled and the
     * subscription not locked.
     */
    val isConnected get() = server?.isDvrEnabled == true && server?.isSubscriptionLocked == false

    /**
     * Ends with a dot, so JmDNS can append "local." directly.
     */
    private val serviceType = "_channels_dvr._tcp."

    /**
     * The first matching branch wins. An existing server releases the caller at once. mockTime
     * points a client at the local fixture path and leaves the callback pending. automatedTest
     * releases the caller with no server. Otherwise a helper with the default DNSSD backend is
     * built and the saved manual URL is tried with withDiscovery true.
     */
    fun init(c: Context, callback: () -> Unit) {
        logDebug(logTag, "init: exists=$hasServer")
        if(hasServer) {
            callback()
        } else if(mockTime) {
            pendingCallback = callback
            server = DvrClient("http://127.0.0.1:57001/fixtures/recorder")
        } else if(automatedTest) {
            callback()
        } else {
            discoveryHelper = DiscoveryHelper(c)

            logDebug(logTag, "init: trySaved")
            pendingCallback = callback
            tryRestoreSaved(true)
        }
    }

    /**
     * Fetches /status for the saved manual URL and hands the result, together with the
     * withDiscovery flag, to ManualDvrStatusCallback.
     */
    fun tryRestoreSaved(withDiscovery: Boolean = false) {
        logDebug(logTag, "trySaved: withDiscovery=$withDiscovery")
        fetchStatusFor(AppSettings.manualUrl, ManualDvrStatusCallback(withDiscovery))
    }

    /**
     * A saved URL answered: its client is used (the current one is kept if it already points at
     * this URL), and the waiting caller is released on the main thread.
     */
    fun useSaved(url: String) {
        if(server?.baseUrl != url) {
            server?.stopEventPipe()
            server = DvrClient(url)
        }
        mainHandler.post { invokePendingCallback() }
    }

    /**
     * An empty URL calls callback(null) right away on the calling thread and sends no request.
     * Otherwise "<base>" becomes "<base>/status", which is requested on the IO dispatcher with a
     * 3-second timeout.
     */
    fun fetchStatusFor(url: String, callback: (Status?) -> Unit) {
        if(url.isEmpty()) {
            callback(null)
            return
        }

        val finalUrl = url + "/status"
        val method = NetworkConfig.successMethod(0)
        logDebug("HTTP", "Requesting $method $finalUrl")

        CoroutineScope(Dispatchers.IO).launch {
            fetchStatusRequest (
                method = method,
                url = finalUrl,
                newClient = true,
                type = null,
                timeout = 3.0,
                noAuth = true,
                logUrl = finalUrl,
                data = null,
                completion = { status ->
                    callback(status)
                }
            )
        }
    }

    /**
     * Offers "At Home" and "Away From Home", plus "Log Out" as the third entry only when a remote
     * URL is saved. What each choice does is decided in LoginOptionCallback.
     */
    fun showConnectDialog(view: View, fragmentManager: FragmentManager, completion: (Boolean) -> Unit) {
        val remote = AppSettings.remoteUrl
        val options = mutableListOf("At Home", "Away From Home")

        if (remote.isNotEmpty()) {
            options.add("Log Out")
        }

        val actual = options.toTypedArray()
        // Tablets and TVs get the longer text, which also explains automatic discovery at home.
        val message = if(ChannelsApp.isTablet || ChannelsApp.isTv) {
            "Channels DVR runs in your home on your home network. Your Channels app will connect to it automatically while you are at home.\n\nWhile away from home, you can connect to your Channels DVR over a secure connection. Ensure your Channels DVR and home router are configured correctly for Remote DVR.\n\nIf automatic discovery is not working, choose At Home to manually connect to your Channels DVR."
        } else {
            "While away from home, you can connect to your DVR over a secure connection. Ensure your DVR and home router are configured for Remote Access.\n\nIf automatic discovery is not working, choose At Home to manually connect to your Channels DVR."
        }

        DialogHelper.showSingleChoiceDialog(
                view.context, "Connect to Channels DVR", message, actual,
                notifyCancel = true, onChosen = LoginOptionCallback(view, fragmentManager, completion))
    }

    fun confirmRemoteAccess(server: String, code: String, callback: (Boolean, String?) -> Unit) {
        // path() replaces any path on the server URL. The result looks like
        // "<server>/oauth/confirm/com.lanrivik.tv?tv=<local ip>&code=<code>". tv is empty when
        // no local IP is known.
        val endpoint = Uri.parse(server).buildUpon()
            .path("/oauth/confirm/com.lanrivik.tv")
            .appendQueryParameter("tv", localIpAddress ?: "")
            .appendQueryParameter("code", code)
            .build()
            .toString()

        // The 10-second timeout below reaches RemoteRequestJob as 10000 ms.
        val method = NetworkConfig.successMethod(0)
        logDebug("HTTP", "Requesting $method $endpoint")

        val finalUrl = endpoint
        CoroutineScope(Dispatchers.IO).launch {
            confirmRemoteAccessRequest(
                method = method,
                url = finalUrl,
                newClient = true,
                type = null,
                timeout = 10.0,
                noAuth = true,
                logUrl = endpoint,
                data = null,
                completion = { success, error ->
                    callback(success, error)
                },
                origOauth = server
            )
        }
    }

    /**
     * GET of a /status URL, written from fetchStatusFor's call: requestStatusCoroutine parses the
     * body and every failure ends as a null status. newClient, type, noAuth and data are unused.
     */
    private suspend fun fetchStatusRequest(method: String, url: String, newClient: Boolean, type: Any?, timeout: Double,
                                           noAuth: Boolean, logUrl: String, data: ByteArray?, completion: (Status?) -> Unit) {
        try {
            // The connect timeout is fixed at 5000 ms, while the request and socket timeouts come
            // from the timeout in seconds; 3.0 gives 3000 ms.
            httpClient.request<HttpStatement> {
                this.method = HttpMethod.parse(method)
                url(url)
                header("Accept", "application/json")
                timeout {
                    connectTimeoutMillis = 5000L
                    requestTimeoutMillis = (timeout * 1000).toLong()
                    socketTimeoutMillis = (timeout * 1000).toLong()
                }
            }.execute { response ->
                val channel = response.receive<ByteReadChannel>()
                try {
                    // Parsing runs on the Default dispatcher, and the two JSON errors go to their
                    // own handlers on Main. Any other failure, whether in the request, the receive
                    // or the parse, reaches the outer catch.
                    withContext(Dispatchers.Default) { requestStatusCoroutine(channel, true, response, completion) }
                } catch (e: JsonDataException) {
                    withContext(Dispatchers.Main) { handleJsonDataError(method, logUrl, e, completion) }
                } catch (e: JsonParseException) {
                    withContext(Dispatchers.Main) { handleJsonParseError(e, completion) }
                }
            }
        } catch (e: Throwable) {
            // Catches every Throwable, so a request failure reaches the caller through
            // handleGenericError on Main rather than escaping the coroutine.
            withContext(Dispatchers.Main) { handleGenericError(e, completion) }
        }
    }

    /**
     * The OAuth confirm request, written from confirmRemoteAccess's call: RemoteRequestJob sends it
     * and handleRemoteServerResponse takes the reply. Its socket timeout is in milliseconds.
     */
    private suspend fun confirmRemoteAccessRequest(method: String, url: String, newClient: Boolean, type: Any?, timeout: Double, noAuth: Boolean,
                                                   logUrl: String, data: ByteArray?, completion: (Boolean, String?) -> Unit, origOauth: String) =
        RemoteRequestJob(method, url, true, data, timeout * 1000, true, logUrl, completion, origOauth).run()

    /**
     * A null error shows nothing, and an empty one shows a generic message.
     */
    fun showAccessFailure(context: Context, error: String?) {
        if(error != null) {
            DialogHelper.showSingleChoiceDialog(context, "DVR Access Failure",
                if(error.isNotEmpty()) error else "Unable to connect or authorize remote DVR server",
                arrayOf("OK"))
        }
    }
}
