/*
 * Holds process-wide helpers: device flags derived from Build fields and the app's TV mode, a
 * user-agent string, key-event tests, image URL rewriting, TV focus animations, date labels,
 * network lookups, logging and diagnostics upload. Each lazy flag is computed once on first read
 * and then stays fixed for the process. sendDiagnostics is the longest path. It builds a logcat
 * report through buildDiagnosticsReport and readLogcat, and a status map through diagnosticStatus
 * and the network helpers. It also collects codec and storage facts and shell output from
 * runCommand, stores each as a part on one DiagnosticSubmitter, then submits. weekdayLabel and
 * friendlyDate share localDayNumber and the clock from getNowMillis.
 */
package com.lanrivik.android.util

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.media.MediaCodecList
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.leanback.widget.ShadowOverlayHelper
import com.lanrivik.android.BuildConfig
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.HLSStreamer
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.moshi as moshiClient
import com.google.gson.GsonBuilder
import io.sentry.Sentry
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

val internalBuild = false
val stagingBuild = false
var offline = false
var mockTime = false
var verboseLogging = false

/**
 * True when any listed manufacturer or model flag is set, or on any device at API 28 or later.
 * Being lazy, it reads ChannelsApp.isTv only on first access, so the TV mode must already be
 * settled by then.
 */
val modernTv: Boolean by lazy { nvidiaTv || fireTvAftmm || tvOrPixel || fireTvAfta || fireTvAftr || sony || xiaomi || Build.VERSION.SDK_INT >= 28 }
/**
 * True on a device that is not in TV mode and not the named tablet model. It is also true whenever
 * the fingerprint contains "generic", even in TV mode.
 */
val nonPhone: Boolean by lazy { (!ChannelsApp.isTv && !nexus9) || genericBuild }
val tvFocusProbe: Boolean by lazy { ChannelsApp.isTv && seiRobotics && false }

val shieldOrTv: Boolean by lazy { nvidiaTv || fireTvAftmm }
/**
 * Reads ChannelsApp.instance on first access, so the application object must exist before any code
 * reads this flag.
 */
val pipSupported: Boolean by lazy { ChannelsApp.instance.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) }

val genericBuild: Boolean by lazy { Build.FINGERPRINT.contains("generic") }
private val abi32Only: Boolean by lazy { Build.SUPPORTED_64_BIT_ABIS.isEmpty() }

val seiRobotics: Boolean by lazy { Build.MANUFACTURER == "SEI Robotics" }
val philips: Boolean by lazy { Build.MANUFACTURER == "PHILIPS" }
val motorola: Boolean by lazy { Build.MANUFACTURER == "motorola" && Build.MODEL == "XT1650" }

val pixel: Boolean by lazy { Build.MANUFACTURER == "Google" && (Build.MODEL.startsWith("Pixel 3") || Build.MODEL.startsWith("Pixel 4")) }
val tvOrPixel: Boolean by lazy { motorola || pixel }

/**
 * The manufacturer flags that include ChannelsApp.isTv are false outside TV mode. Every model flag
 * built on them below is then false as well, whatever Build.MODEL says.
 */
val sony: Boolean by lazy { Build.MANUFACTURER == "Sony" && ChannelsApp.isTv }
val amazon: Boolean by lazy { Build.MANUFACTURER == "Amazon" && ChannelsApp.isTv }
private val fireTvAftrs: Boolean by lazy { amazon && Build.MODEL == "AFTRS" }
/**
 * Groups four of the exact-model flags. Each of them requires the matching manufacturer and TV
 * mode.
 */
val tvFamily: Boolean by lazy { fireTvAftb || fireTvAfts || fireTvAftm || fireTvAftt }
private val fireTvAftn: Boolean by lazy { amazon && Build.MODEL == "AFTN" }
val fireTvAfta: Boolean by lazy { amazon && Build.MODEL == "AFTA" }
val fireTvAftr: Boolean by lazy { amazon && Build.MODEL == "AFTR" }
val fireTvAftm: Boolean by lazy { amazon && Build.MODEL == "AFTM" }
val fireTvAftt: Boolean by lazy { amazon && Build.MODEL == "AFTT" }
val fireTvAftmm: Boolean by lazy { amazon && Build.MODEL == "AFTMM" }
val fireTvAftb: Boolean by lazy { amazon && Build.MODEL == "AFTB" }
val fireTvAfts: Boolean by lazy { amazon && Build.MODEL == "AFTS" }

val asus: Boolean by lazy { Build.MANUFACTURER == "Asus" }
val nexus9: Boolean by lazy { Build.MODEL == "Nexus 9" }
val ematic: Boolean by lazy { Build.BRAND == "Ematic" }
val xiaomi: Boolean by lazy { Build.MANUFACTURER == "Xiaomi" }
val nvidiaTv: Boolean by lazy { Build.MANUFACTURER == "NVIDIA" && ChannelsApp.isTv }
private val nvidiaSif: Boolean by lazy { Build.MANUFACTURER == "NVIDIA" && Build.PRODUCT == "sif" }

val sei400Tv: Boolean by lazy { Build.PRODUCT == "SEI400TV" }
/**
 * True only in TV mode, and then only when the model is neither of the two named models.
 */
val phoneOnly: Boolean by lazy { ChannelsApp.isTv && !fireTvAftb && !fireTvAftm }
val alwaysFalse: Boolean by lazy { false }

/**
 * Applies only below API 26 (O), and only for the listed manufacturer and model flags.
 */
val legacyTv: Boolean by lazy { (nvidiaTv || xiaomi || fireTvAftb || fireTvAfts) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O }
val fireTvOrAsus: Boolean by lazy { fireTvAftt || asus }
val tvFamilyOrAsus: Boolean by lazy { tvFamily || asus }

val betaBuild: Boolean = BuildConfig.BETA
val alphaBuild: Boolean = BuildConfig.ALPHA
/**
 * Computed once at class initialisation from the build-config flags. It is true only when none of
 * beta, alpha or staging is set.
 */
val releaseBuild = !betaBuild && !alphaBuild && !stagingBuild

/**
 * Lazy, so it captures offline as it is on first read. Later writes to offline do not change this
 * value. getNowMillis reads it through this cached value.
 */
val automatedTest: Boolean by lazy { offline || espressoPresent }

/**
 * Built once per process, so the locale and time zone in the string are those in effect at first
 * use.
 */
val userAgent: String by lazy {
    val uiVersion = if (amazon) "FireTV" else if (ChannelsApp.isTv) "AndroidTV" else "Android"
    // Keeps the text before the first "-" and strips a trailing ".debug", ".alpha" or ".beta". For
    // example, "4.0.1.beta-rc" becomes "4.0.1", and "4.0.1" stays unchanged.
    val cleanedVersion = "4.0.1".split("-").first().replace(Regex("\\.(debug|alpha|beta)$"), "")

    "ChannelsApp/$cleanedVersion (${Build.MANUFACTURER} ${Build.MODEL}; $uiVersion ${Build.VERSION.RELEASE} API/${Build.VERSION.SDK_INT}; com.lanrivik.app 209202324; ${Locale.getDefault()}; ${TimeZone.getDefault().id})"
}

/**
 * Detects the test framework by trying to load its class under the androidx name first. If that
 * class does not load, it tries the older support-library name.
 */
val espressoPresent: Boolean by lazy {
    var foundEspresso = false
    try {
        Class.forName("androidx.test.espresso.Espresso")
        foundEspresso = true
    } catch (ex: java.lang.ClassNotFoundException) {
    }

    // Tried only when the androidx class was not found. Either class being loadable is enough to
    // return true.
    if (!foundEspresso) {
        try {
            Class.forName("android.support.test.espresso.Espresso")
            foundEspresso = true
        } catch (ex: java.lang.ClassNotFoundException) {
        }
    }

    foundEspresso
}

fun getUserAgentString(): String = userAgent

/**
 * Only key-down events match, so one press counts once rather than again on release.
 */
fun KeyEvent.isMenuKey(): Boolean {
    return this.action == KeyEvent.ACTION_DOWN &&
            (keyCode == KeyEvent.KEYCODE_MENU
                    || keyCode == KeyEvent.KEYCODE_INFO
                    || keyCode == 257)
}

fun KeyEvent.isPlayKey(): Boolean {
    // PLAY always counts. PLAY_PAUSE counts as play except when the product is SEI400TV, where
    // only the dedicated play key qualifies.
    return action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || (!sei400Tv && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
}

/**
 * Rewrite TMS image URLs to go through the DVR's /tmsimg path when a local DVR
 * is connected, otherwise point them at the image host.
 */
fun rewriteTmsImageUrl(url: String?): String? {
    // A null URL passes through as null. A URL that matches neither image host is returned
    // unchanged.
    url ?: return null
    if (!url.contains("fanc.tmsimg.com") && !url.contains("tmsimg.images.example")) {
        return url
    }

    // With no discovered DVR, or with a remote one, only the host name is swapped; the path and
    // query stay as they are.
    val dvrHost = DvrDiscovery.server
    if (dvrHost == null) {
        return url.replace("fanc.tmsimg.com", "tmsimg.images.example")
    }
    if (dvrHost.isRemoteServer) {
        return url.replace("fanc.tmsimg.com", "tmsimg.images.example")
    }

    // For a local DVR, the scheme and host of the image URL are dropped and only its path and
    // query are kept. For example, path /a/p.jpg with query w=270 becomes baseUrl +
    // "/tmsimg/a/p.jpg?w=270".
    val parsed = Uri.parse(url)
    val builder = StringBuilder()
    builder.append(dvrHost.baseUrl)
    builder.append("/tmsimg")
    builder.append(parsed.path ?: "")
    // The "?" is always appended, so a URL without a query ends in a bare "?".
    builder.append("?")
    builder.append(parsed.query ?: "")

    return builder.toString()
}

/**
 * Maps both null and an empty list to null, so callers can handle "nothing" with one null check.
 */
inline val <T> List<T>?.nullIfEmpty: List<T>? get() = if (isNullOrEmpty()) null else this

/**
 * Does nothing outside TV mode and returns the same view. In TV mode the returned view may be a
 * new wrapper, and the caller must add that returned view to the layout, not the original. Either
 * branch replaces any focus listener already set on the view.
 */
fun withFocusShadow(view: View, shadowHelper: ShadowOverlayHelper, scale: Float = 1.1F): View {
    var useView = view
    if (ChannelsApp.isTv) {
        // Use the helper to create a focus shadow
        if (shadowHelper.needsWrapper()) {
            // When a wrapper is needed, the focus listener stays on the inner view. The scale and
            // shadow animation target the wrapper, so the shadow grows together with its content.
            val focusShadowView = shadowHelper.createShadowOverlayContainer(view.context)
            focusShadowView.wrap(view)
            view.setOnFocusChangeListener { _, hasFocus ->
                onFocusChange(focusShadowView, hasFocus, scale, shadowHelper)
            }

            useView = focusShadowView
        } else {
            // Without a wrapper, the helper attaches the shadow to the view itself, and the view
            // itself is animated.
            shadowHelper.onViewCreated(view)
            view.setOnFocusChangeListener { targetView, hasFocus ->
                onFocusChange(targetView, hasFocus, scale, shadowHelper)
            }
        }
    }

    return useView
}

fun onFocusChange(targetView: View, hasFocus: Boolean, scale: Float, shadowHelper: ShadowOverlayHelper) {
    // The shadow level runs from 0 to 1 on gaining focus and from 1 to 0 on losing it. It always
    // starts from the end value, even if a previous animation was interrupted.
    val animator = ValueAnimator.ofFloat(if (hasFocus) 0f else 1f, if (hasFocus) 1f else 0f)
    animator.addUpdateListener {
        val progress = animator.animatedValue as Float
        shadowHelper.setShadowFocusLevel(targetView, progress)
    }

    // With a single target value, ObjectAnimator starts from the view's current scale. An
    // interrupted zoom therefore continues smoothly to scale, or back to 1.
    val scaleX = ObjectAnimator.ofFloat(targetView, "scaleX", if (hasFocus) scale else 1f)
    val scaleY = ObjectAnimator.ofFloat(targetView, "scaleY", if (hasFocus) scale else 1f)

    val animatorSet = AnimatorSet()
    animatorSet.playTogether(animator, scaleX, scaleY)
    // All three animations share this 150 ms duration, set once on the set rather than on each
    // animator.
    animatorSet.duration = 150
    animatorSet.start()
}

/**
 * From API 24 (N) it uses the legacy-mode flag. Older releases only have the single-argument form,
 * which is deprecated on newer ones.
 */
fun String.fromHtmlCompat(): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
} else {
    @Suppress("DEPRECATION")
    Html.fromHtml(this)
}

fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View {
    // Passes the parent so the layout's own layout parameters are resolved, but does not attach
    // the view. The caller must add it.
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}

fun ImageView.applyTint(@ColorRes tint: Int?) {
    // A null resource id leaves any existing tint in place rather than clearing it.
    if (tint == null) return
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ContextCompat.getColor(this.context, tint)))
}

fun getNowMillis(mockOverride: Boolean = false): Long {
    // The fixed instant is used only when the caller passes mockOverride and either mockTime or an
    // automated test is active. Otherwise it is the wall clock.
    return if ((mockTime || automatedTest) && mockOverride) 1594340272000L else System.currentTimeMillis()
}

fun sendDiagnostics(context: Context, type: String, diagnosticCallback: ((String?, Throwable?) -> Unit)? = null) {
    // Nothing is collected or sent while the test framework is loadable.
    if (espressoPresent) {
        return
    }

    // A DVR event pipe that is running is stopped before any collection starts. Nothing in this
    // function starts it again.
    val oldServer = DvrDiscovery.server
    if (oldServer?.isDvrEnabled == true) {
        oldServer.stopEventPipe()
    }

    // Crash reports take the whole logcat. Other report types are narrowed to this process's lines
    // by readLogcat.
    val includePid = type != "Crash"

    val apkLog = buildDiagnosticsReport(includePid = includePid)

    val dvrStatus = DvrDiscovery.server
    val dvrUsername = dvrStatus?.status?.username
    val submitter = DiagnosticSubmitter(context, AppSettings.deviceId, dvrUsername)
    // Every part is stored under its own name with gzip content encoding. Collection up to submit
    // runs synchronously on the calling thread, including the logcat, du and df processes.
    submitter.storeDiagnostic(apkLog.byteInputStream(), HelpRequestEntity(name = "apk.log", contentType = "text/plain", contentEncoding = "gzip"))

    val hlsLog = context.cacheDir.resolve("hls.log")
    if (hlsLog.exists()) {
        // The file stream is closed as soon as storeDiagnostic returns.
        hlsLog.inputStream().buffered().use {
            submitter.storeDiagnostic(it, HelpRequestEntity(name = "apk.hls.log", contentType = "text/plain", contentEncoding = "gzip"))
        }
    }

    val hlsDetailedLog = context.cacheDir.resolve("hls-detailed.log")
    if (hlsDetailedLog.exists()) {
        hlsDetailedLog.inputStream().buffered().use {
            submitter.storeDiagnostic(it, HelpRequestEntity(name = "apk.hls.detailed.log", contentType = "text/plain", contentEncoding = "gzip"))
        }
    }

    val apkStackTrace = HLSStreamer.getStackTrace()
    submitter.storeDiagnostic(apkStackTrace.byteInputStream(), HelpRequestEntity(name = "apk.hls.stack", contentType = "text/plain", contentEncoding = "gzip"))

    // Serialises the status map with the shared Moshi client. The settings, codec and volume parts
    // below use Gson with pretty printing.
    val statusJson = moshiClient.adapter(Map::class.java).toJson(diagnosticStatus(type))
    submitter.storeDiagnostic(statusJson.byteInputStream(), HelpRequestEntity(name = "apk.status", contentType = "application/json", contentEncoding = "gzip"))

    val settingsJson = GsonBuilder().setPrettyPrinting().create().toJson(AppSettings.prefs.all)
    submitter.storeDiagnostic(settingsJson.byteInputStream(), HelpRequestEntity(name = "apk.settings", contentType = "application/json", contentEncoding = "gzip"))

    // Maps each decoder's name to its supported MIME types. Encoders are excluded here and handled
    // in the next block.
    val decoders = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
        .filter { !it.isEncoder }
        .associate { it.name to it.supportedTypes.toList() }

    val decodersJson = GsonBuilder().setPrettyPrinting().create().toJson(decoders)
    submitter.storeDiagnostic(decodersJson.byteInputStream(), HelpRequestEntity(name = "apk.decoders", contentType = "application/json", contentEncoding = "gzip"))

    // For each encoder and each MIME type it supports, records the colour formats and the profile
    // and level pairs. Each pair is flattened to a two-element array so it serialises as a JSON
    // array.
    val encoders = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
        .filter { it.isEncoder }
        .associate { it.name to it.supportedTypes.associate { t ->
            val capabilities = it.getCapabilitiesForType(t)
            val flatProfiles = capabilities.profileLevels.map { profile -> arrayOf(profile.profile, profile.level) }
            t to mapOf(
                "colorFormats" to capabilities.colorFormats,
                "profileLevels" to flatProfiles
            )
        } }

    val encodersJson = GsonBuilder().setPrettyPrinting().create().toJson(encoders)
    submitter.storeDiagnostic(encodersJson.byteInputStream(), HelpRequestEntity(name = "apk.encoders", contentType = "application/json", contentEncoding = "gzip"))

    // StorageManager.getStorageVolumes exists only from API 24, so older devices send no volumes
    // part.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val volumes = storageManager.storageVolumes.map {
            mapOf(
                "uuid" to it.uuid,
                "description" to it.getDescription(context),
                "state" to it.state,
                "primary" to it.isPrimary,
                "removable" to it.isRemovable,
                "emulated" to it.isEmulated
            )
        }

        val volumesJson = GsonBuilder().setPrettyPrinting().create().toJson(volumes)
        submitter.storeDiagnostic(volumesJson.byteInputStream(), HelpRequestEntity(name = "apk.volumes", contentType = "application/json", contentEncoding = "gzip"))
    }

    // Reports disk use of the app's data directory. The df part that follows covers the whole
    // device's mounts.
    val duOutput = runCommand("du", "-h", context.applicationInfo.dataDir)
    submitter.storeDiagnostic(duOutput.byteInputStream(), HelpRequestEntity(name = "apk.du", contentType = "text/plain", contentEncoding = "gzip"))

    val dfOutput = runCommand("df", "-h")
    submitter.storeDiagnostic(dfOutput.byteInputStream(), HelpRequestEntity(name = "apk.df", contentType = "text/plain", contentEncoding = "gzip"))

    // Only tuners whose address needs no explicit port are linked to the report as related
    // devices.
    HdhrDiscovery.devices.values.forEach { d ->
        if (!d.needsPortInAddress) {
            submitter.addRelatedDevice(d.deviceID, "hdhr")
        }
    }

    // The callback logs the outcome and then hands the help id or the error to the optional caller
    // callback. The submitter is closed only after that, so it stays open until submission
    // finishes.
    submitter.submit { helpId, error ->
        if (helpId != null) {
            Log.i("diag", "Diagnostics submitted as $helpId")
        } else {
            Log.i("diag", "Diagnostics could not be submitted", error)
        }

        diagnosticCallback?.invoke(helpId, error)
        submitter.close()
    }
}

fun diagnosticStatus(reason: String): Map<String, Any> {
    // Builds a map keyed by string names. For each tuner, entries whose value is an empty string
    // are dropped, while non-string values such as the channel count are always kept.
    val status = mutableMapOf<String, Any>(
        "diagnostic_reason" to reason,
        "device" to mapOf(
            "name" to getDeviceName(),
            "model" to Build.MODEL,
            "manufacturer" to Build.MANUFACTURER,
            "brand" to Build.BRAND,
            "product" to Build.PRODUCT,
            "fingerprint" to Build.FINGERPRINT
        ),
        "version" to "4.0.1 (209202324 store)",
        "sdk" to mapOf("release" to Build.VERSION.RELEASE, "sdk_int" to Build.VERSION.SDK_INT),
        "network" to getNetworkInterfaceMap(),
        "locale" to mapOf(
            "identifier" to Locale.getDefault().toString(),
            "system_time_zone" to TimeZone.getDefault().id
        ),
        "hdhrs" to HdhrDiscovery.devices.values.map { device ->
            // Leave out empty string fields
            mapOf(
                "name" to device.friendlyName,
                "deviceID" to device.deviceID,
                "channels" to device.channels.size,
                "host" to device.ipAddress,
                "auth" to device.deviceAuth,
                "model" to device.modelNumber,
                "firmware" to device.firmwareVersion,
                "firmware_name" to device.firmwareName
            ).filter { (it.value as? String) != "" }
        },
        "channels" to GuideProvider.loadEntries().map { it.channel }
    )

    val server = DvrDiscovery.server
    // The "dvr" key is present only when a DVR server has been discovered.
    if (server != null) {
        status["dvr"] = mapOf(
            "auth" to server.auth,
            "dvr" to server.info,
            "status" to server.status,
            "registration" to server.clientRegistration
        )
    }

    return status
}

/**
 * Adds the zone and daylight offsets to UTC milliseconds, then divides by the milliseconds in a
 * day. The result is a day index in local time, so two instants on the same local date give equal
 * numbers.
 */
private fun localDayNumber(cal: Calendar): Long =
    (cal.timeInMillis + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86400000L

fun weekdayLabel(whence: Date): String {
    // Uses getNowMillis(true), so the fixed clock applies in mock and automated-test runs.
    val nowCal = Calendar.getInstance().apply { time = Date(getNowMillis(true)) }
    val nowDay = localDayNumber(nowCal) // days since epoch, local time

    val thenCal = Calendar.getInstance().apply { time = whence }
    val thenDay = localDayNumber(thenCal) // days since epoch, local time

    // The checks run in order. With nowDay 100: thenDay 99 gives "Yesterday" and 101 gives
    // "Tomorrow". thenDay 95 to 98 gives "Last" plus the weekday, and 102 to 105 gives the weekday
    // alone. Days 94 and earlier, or 106 and later, get the full weekday and date.
    return when {
        nowDay - 1 == thenDay -> "Yesterday"
        nowDay == thenDay -> "Today"
        nowDay + 1 == thenDay -> "Tomorrow"
        nowDay > thenDay && nowDay - 6 < thenDay -> "Last " + Airing.weekdayFormat.format(whence)
        nowDay < thenDay && nowDay + 6 > thenDay -> Airing.weekdayFormat.format(whence)
        else -> Airing.fullWeekdayDateFormat.format(whence)
    }
}

fun friendlyDate(whence: Date, includeTime: Boolean = false): String {
    val nowCal = Calendar.getInstance().apply { time = Date(getNowMillis(true)) }
    val nowDay = localDayNumber(nowCal) // days since epoch, local time

    val thenCal = Calendar.getInstance().apply { time = whence }
    val thenDay = localDayNumber(thenCal) // days since epoch, local time

    val time = Airing.localeTimeFormat.format(whence)

    // With nowDay 100: days 99 to 101 get a word plus the time, and days 107 and later get a short
    // weekday and date without time. Days 102 to 106 and 95 to 98 get the weekday plus the time.
    // Days 94 and earlier fall to the else branch.
    return when {
        nowDay - 1 == thenDay -> "Yesterday $time"
        nowDay == thenDay -> "Today $time"
        nowDay + 1 == thenDay -> "Tomorrow $time"
        thenDay > nowDay + 6 -> Airing.shortWeekdayDateFormat.format(whence)
        thenDay > nowDay -> "${Airing.weekdayFormat.format(whence)} $time"
        thenDay > nowDay - 6 -> "${Airing.weekdayFormat.format(whence)} $time"
        else -> {
            // Only dates more than five days in the past reach this branch. includeTime chooses
            // between a short day plus the time and a single friendly date-time format.
            if (includeTime) {
                "${Airing.shortDayFormat.format(whence)} $time"
            } else {
                Airing.friendlyDateTimeFormat.format(whence)
            }
        }
    }
}

val localIpAddress: String? get() {
    return findIpv4Address()?.hostAddress
}

/**
 * Returns the first IPv4 address on the first eligible interface, in the order the system
 * enumerates them. On SocketException it logs and returns null.
 */
fun findIpv4Address(): Inet4Address? {
    try {
        for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Skips interfaces that are down, loopback or point-to-point, or whose name starts
            // with p2p. The name checks that follow also skip dummy and rmnet interfaces.
            if (!intf.isUp || intf.isLoopback || intf.isPointToPoint || intf.name.startsWith("p2p")) {
                continue
            }

            if (intf.name.startsWith("dummy")) continue

            // ignore rmnet mobile interfaces
            if (intf.name.startsWith("rmnet")) continue

            for (inetAddr in Collections.list(intf.inetAddresses)) {
                if (inetAddr is Inet4Address) {
                    return inetAddr
                }
            }
        }
    } catch (ex: SocketException) {
        Log.e("helpers", "Inet4Address Lookup Failed", ex)
    }
    return null
}

/**
 * Uses the same up, loopback, point-to-point and p2p filter as findIpv4Address, but keeps dummy
 * and rmnet interfaces and lists all addresses. The result is a single "name = [addresses]"
 * string, or null after a SocketException.
 */
fun getNetInfo(): String? {
    try {
        val netInfo = Collections.list(NetworkInterface.getNetworkInterfaces())
            .mapNotNull {
                if (it.isUp && !it.isLoopback && !it.isPointToPoint && !it.name.startsWith("p2p")) {
                    "${it.name} = ${Collections.list(it.inetAddresses)}"
                } else {
                    null
                }
            }
            .joinToString(", ")

        return netInfo
    } catch (e: SocketException) {
        Log.e("helpers", "NetInfo Lookup Failed", e)
    }

    return null
}

/**
 * Gives the same selection as getNetInfo, shaped as a map from interface name to address strings.
 * It returns an empty map after a SocketException.
 */
fun getNetworkInterfaceMap(): Map<String, List<String>> {
    try {
        val netInfo = Collections.list(NetworkInterface.getNetworkInterfaces())
            .mapNotNull {
                if (it.isUp && !it.isLoopback && !it.isPointToPoint && !it.name.startsWith("p2p")) {
                    it.name to Collections.list(it.inetAddresses).map { it.toString() }
                } else {
                    null
                }
            }
            .toMap()

        return netInfo
    } catch (e: SocketException) {
        Log.e("helpers", "NetInfo Lookup Failed", e)
    }

    return emptyMap()
}

/**
 * Picks the largest power of 1024 not above the value. For example, 1536 gives exp 1, prefix "Ki",
 * and "1.5 KiB". Values under 1024, including negatives, are returned as plain bytes.
 */
fun formatByteSize(bytes: Long): String {
    val unit = 1024
    if (bytes < unit) return bytes.toString() + " B"
    val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
    // The exponent indexes "KMGTPE" from 1. Even Long.MAX_VALUE gives exp 6, the last letter.
    val pre = "KMGTPE"[exp - 1] + "i"
    return String.format("%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)
}

/**
 * Falls back to the app's stored device id when the system value is null or blank.
 */
fun getAndroidId(): String {
    val instance = ChannelsApp.instance
    var androidId = Settings.Secure.getString(instance.contentResolver, Settings.Secure.ANDROID_ID)
    if (androidId.isNullOrBlank()) {
        androidId = AppSettings.deviceId
    }

    return androidId
}

fun getDeviceName(): String {
    val instance = ChannelsApp.instance
    // Tries the "bluetooth_name" setting first, then "device_name" if that is null or blank, and
    // finally Build.MODEL. A blank but non-null "device_name" is returned as it is.
    var deviceName = Settings.Secure.getString(instance.contentResolver, "bluetooth_name")
    if (deviceName.isNullOrBlank()) {
        deviceName = Settings.Secure.getString(instance.contentResolver, "device_name")
    }

    return deviceName ?: Build.MODEL
}

/**
 * True for the "thor32tv" product, or on any device where ChannelsApp.maxChannelCount is at least
 * 6.
 */
fun isThor32Tv(): Boolean {
    return Build.PRODUCT == "thor32tv" || ChannelsApp.maxChannelCount >= 6
}

fun isFrenchCanadianLocale(): Boolean {
    val locale = Locale.getDefault()
    // Compares the whole default locale against three constants. It is true for en_US, en_CA and
    // fr_CA, and false for every other locale, such as fr_FR.
    return locale == Locale.US || locale == Locale.CANADA || locale == Locale.CANADA_FRENCH
}

fun Context.isFireTv(): Boolean {
    return packageManager.hasSystemFeature("amazon.hardware.fire_tv")
}

/**
 * Defaults to verbose. log and logMessage both log at that level, and logDebug uses debug.
 */
fun logWithLevel(tag: String, message: String, logLevel: Int = Log.VERBOSE) {
    Log.println(logLevel, tag, message)
}

fun log(tag: String, message: String) = logWithLevel(tag, message)

fun logMessage(tag: String, message: String) = logWithLevel(tag, message)

fun logDebug(tag: String, message: String) = logWithLevel(tag, message, Log.DEBUG)

/**
 * Forwards to logError with its default, so the throwable goes to Sentry when analytics is
 * allowed.
 */
fun logException(tag: String, message: String, throwable: Throwable?) = logError(tag, message, throwable)

fun showToast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

// The DVR's signed auth token is always checked.
fun isAuthRequired() = true

// The local fixtures server (mockTime) has no event stream.
fun isEventPipeDisabled() = mockTime

// Streamer's socket receive-buffer quirks: no device is known here to need them.
fun allowsSocketBufferTuning() = false
fun allowsLargeSocketBuffer() = false
fun disablesSocketBufferTuning() = false

fun logEvent(eventName: String, vararg params: Pair<String, String>) {
    if (!AppSettings.isAllowAnalytics) {
        return
    }
}

fun logError(tag: String, message: String, throwable: Throwable? = null, sendToSentry: Boolean = true) {
    Log.e(tag, message, throwable)

    // Reports to Sentry only when sendToSentry is set, a throwable is present, and the user allows
    // analytics. Otherwise it only writes to the Android log.
    if (sendToSentry && throwable != null && AppSettings.isAllowAnalytics) {
        Sentry.captureException(throwable)
    }
}

fun String.parseDoubleOrNull(): Double? {
    return try {
        toDoubleOrNull()
    } catch (ex: NumberFormatException) {
        null
    }
}

/**
 * Runs the command directly, without a shell, and blocks until its standard output ends. Only
 * standard output is captured, with each line ending in "\n".
 */
fun runCommand(vararg cmd: String): String {
    val process = Runtime.getRuntime().exec(cmd)

    val reader = BufferedReader(InputStreamReader(process.inputStream))
    val output = StringBuilder()
    var line: String?
    while (true) {
        line = reader.readLine()
        if (line == null)
            break

        output.append(line + "\n")
    }

    // The process is destroyed only after its output has been read to the end.
    process.destroy()
    return output.toString()
}

fun readLogcat(includePid: Boolean): String {
    // "-d" makes logcat dump the current buffer and exit, so the read loop below finishes.
    val cmds = mutableListOf("logcat", "-d")
    val pidSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    val ourPid = Process.myPid().toString()
    // The --pid option is used only from API 24 and only when includePid is set. Older devices get
    // the whole log, which the loop filters.
    if (includePid && pidSupported) {
        cmds.add("--pid=$ourPid")
    }

    val process = Runtime.getRuntime().exec(cmds.toTypedArray())
    val reader = BufferedReader(InputStreamReader(process.inputStream))

    val output = StringBuilder()
    var line: String?
    while (true) {
        line = reader.readLine()
        if (line == null)
            break

        // Too spammy:
        if (line.contains("using buffer PTS of")
            || line.contains("latency() mLatency = ")
            || line.contains("dataspace changed to")
            || line.contains("Repeating PTS in Output =")) {
            // Lines containing any of these four phrases are dropped on every device. The next two
            // checks drop further phrases only on the named models.
            continue
        }

        // Skip key event logging on SEI Robotics devices
        if (seiRobotics && line.contains("V KeyEvent:")) {
            continue
        }

        // Remove spammy lines
        if (fireTvAfts && line.contains("disabled due to previous underrun, restarting")) {
            continue
        }

        // Pre Nougat logcat outputs all logging
        if (!pidSupported && includePid && !line.contains("$ourPid):") && !line.contains("  ${ourPid}  ")) {
            // Without --pid, a line is kept only if it contains this process's id as "pid):" or
            // padded with two spaces on each side.
            continue
        }

        output.append(line + "\n")
    }

    process.destroy()
    return output.toString()
}

fun buildDiagnosticsReport(includePid: Boolean = true): String {
    // trimMargin strips leading space and ">" from each template line and drops the blank first
    // and last lines. Only the first logcat line carries the prefix; the rest have none and pass
    // through unchanged.
    return """
        >${getDeviceName()}
        >4.0.1 (209202324 store)
        >${Build.MANUFACTURER} ${Build.MODEL} (${Build.BRAND} ${Build.PRODUCT})
        >${HdhrDiscovery.devices.values.map { "${it.friendlyName} (${it.deviceID}) [channels=${it.channels.size}, ip=${it.ipAddress}, auth=${it.deviceAuth}]" }.joinToString(", ")}
        >DVR ${DvrDiscovery.server?.baseUrl} ${DvrDiscovery.server?.status}
        >${Locale.getDefault()} ${TimeZone.getDefault().id}
        >SDK ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT}) ${Build.SUPPORTED_ABIS.joinToString(", ")}
        >NET ${getNetInfo()}
        >HDMI ${ChannelsApp.audioInfo}
        >
        >${readLogcat(includePid)}
    """.trimMargin(">")
}

/**
 * Uses the system display density rather than a context's, and truncates toward zero. For example,
 * 3.dp at density 1.5 is 4.
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
