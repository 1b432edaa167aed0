package com.lanrivik.android

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import com.github.druk.dnssd.DNSSDBindable
import com.github.druk.dnssd.DNSSDRegistration
import com.github.druk.dnssd.DNSSDService
import com.github.druk.dnssd.RegisterListener
import com.lanrivik.android.dvr.DVRRemoteAuthCompleted
import com.lanrivik.android.dvr.DiscoveryRetryTask
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.events.HourlyTick
import com.lanrivik.android.events.MinutelyTick
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.ApiServer
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.getNowMillis
import com.lanrivik.android.util.logError
import io.sentry.Sentry
import java.io.IOException
import java.net.CookieManager
import java.util.Calendar
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus

/**
 * The Application. onCreate starts what runs for the whole process (settings, the API server,
 * the tick and state broadcasts); setup starts discovery once a screen needs it.
 */
class ChannelsApp : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Cleared by automated test runs, so the next launch runs setup again.
     */
    var loaded = false

    /**
     * Read by each new DVR client for its first refresh.
     */
    var shouldLoadGuide = true

    /**
     * Every launch from outside the app (remote keys, the API server) is sent here, so a screen
     * that is not started yet sees it when it starts.
     */
    val events = BroadcastChannel<Intent>(Channel.BUFFERED)

    private var startedActivities = 0

    private var apiServer: ApiServer? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // The system sends this on every whole minute; minute 0 is also the hourly tick.
                Intent.ACTION_TIME_TICK -> {
                    val now = getNowMillis()
                    RxBus.send(MinutelyTick(now))
                    if (Calendar.getInstance().get(Calendar.MINUTE) == 0) RxBus.send(HourlyTick(now))
                }
                Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF ->
                    RxBus.send(ScreenStateChanged(intent.action == Intent.ACTION_SCREEN_ON))
                Intent.ACTION_DREAMING_STARTED, Intent.ACTION_DREAMING_STOPPED ->
                    RxBus.send(ScreensaverStateChanged(intent.action == Intent.ACTION_DREAMING_STARTED))
                AudioManager.ACTION_HDMI_AUDIO_PLUG -> {
                    val plugged = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1
                    maxChannelCount = intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0)
                    audioInfo = "plugged=$plugged channels=$maxChannelCount encodings=${intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS)?.contentToString()}"
                    RxBus.send(HdmiStateChanged(plugged))
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        AppSettings.initPreferences(this)
        initSentry()
        registerActivityLifecycleCallbacks(this)

        val filter = IntentFilter(Intent.ACTION_TIME_TICK)
        arrayOf(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_DREAMING_STARTED,
            Intent.ACTION_DREAMING_STOPPED, AudioManager.ACTION_HDMI_AUDIO_PLUG).forEach { filter.addAction(it) }
        registerReceiver(receiver, filter)

        try {
            apiServer = ApiServer(this).apply { start() }
        } catch (e: IOException) {
            logError("ChannelsApp", "API server did not start on port ${ApiServer.port}", e)
        }
        // A TV announces its API server, where phones send what is to play on it (MainActivity.serverFlow).
        if (isTv) DNSSDBindable(this).register(Build.MODEL, "_channels_app._tcp.", ApiServer.port, PlayToAnnouncement)

        // The API server's /auth/confirm ends a remote sign-in as MainActivity's remoteauth link does.
        RxBus.observe<DVRRemoteAuthCompleted>().subscribe { auth ->
            DvrDiscovery.confirmRemoteAccess(auth.server, auth.code) { _, message ->
                DvrDiscovery.mainHandler.post { mainActivity?.let { DvrDiscovery.showAccessFailure(it, message) } }
            }
        }.registerInBus(this)
    }

    private object PlayToAnnouncement : RegisterListener {
        override fun serviceRegistered(registration: DNSSDRegistration?, flags: Int, serviceName: String?, regType: String?, domain: String?) {}
        override fun operationFailed(service: DNSSDService?, errorCode: Int) = logError("ChannelsApp", "Play To announcement failed: $errorCode")
    }

    override fun onTerminate() {
        apiServer?.stop()
        RxBus.unregister(this)
        super.onTerminate()
    }

    /**
     * Finds the DVR, then calls back and looks for tuners and loads the guide. Without a DVR,
     * the callback comes once DiscoveryRetryTask gives up waiting.
     */
    fun setup(callback: () -> Unit) {
        if (loaded) {
            callback()
            return
        }

        DvrDiscovery.init(this) {
            loaded = true
            HdhrDiscovery.discoverAll { GuideProvider.ensureRefreshed() }
            callback()
        }
        DvrDiscovery.mainHandler.postDelayed(DiscoveryRetryTask(), 5000)
    }

    /**
     * Analytics run only while the user allows them. No DSN ships with the app: one comes from
     * Sentry's own external configuration (sentry.properties), otherwise the SDK stays off.
     */
    fun initSentry() {
        if (AppSettings.isAllowAnalytics) {
            Sentry.init {
                it.dsn = ""
                it.isEnableExternalConfiguration = true
            }
        } else {
            Sentry.close()
        }
    }

    /**
     * Called after initSentry when the analytics choice changes; there is no other analytics
     * client to update.
     */
    fun reserved() {
    }

    /**
     * On TV the app's parts (discovery, the API server) come up after boot, without a screen.
     */
    fun startOnBoot() {
        setup { }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is MainActivity) mainActivity = activity
        if (activity is PlayerActivity) playerActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        // Posted, so that the activity has subscribed in its onStart before the event arrives.
        if (startedActivities++ == 0) DvrDiscovery.mainHandler.post { RxBus.send(AppStateChanged(false)) }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) RxBus.send(AppStateChanged(true))
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity === mainActivity) mainActivity = null
        if (activity === playerActivity) playerActivity = null
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        lateinit var instance: ChannelsApp
            private set

        var mainActivity: MainActivity? = null
            private set
        var playerActivity: PlayerActivity? = null
            private set

        val cookieManager = CookieManager()

        /**
         * From the last HDMI audio broadcast; 0 and an empty text until one arrives.
         */
        var maxChannelCount = 0
            private set
        var audioInfo = ""
            private set

        val userAgent: String get() = com.lanrivik.android.util.userAgent

        private val smallestWidth get() = instance.resources.configuration.smallestScreenWidthDp

        // Read on each call, as callers use both the property and the function form.
        val isTv: Boolean
            get() = (instance.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
                instance.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val isTablet: Boolean get() = !isTv && smallestWidth >= 600
        val isLargeTablet: Boolean get() = !isTv && smallestWidth >= 720
        val isPhoneOnly: Boolean get() = !isTv && !isTablet

        @JvmName("isTvNow") fun isTv() = isTv
        @JvmName("isTabletNow") fun isTablet() = isTablet
        @JvmName("isLargeTabletNow") fun isLargeTablet() = isLargeTablet
        @JvmName("isPhoneOnlyNow") fun isPhoneOnly() = isPhoneOnly

        @Suppress("DEPRECATION")
        fun isCellular() = (instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE

        fun supportsLongInterval() = !(instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice

        private val sectionTabs = mapOf("Guide" to "guide", "On Now" to "on_now", "Recordings" to "dvr_recordings",
            "Library" to "dvr_library", "Schedule" to "dvr_schedule", "Movies" to "dvr_movies",
            "TV Shows" to "dvr_tv_shows", "Up Next" to "dvr_up_next", "Search" to "dvr_search")

        /**
         * [section] is a remote shortcut choice or an API navigate name: "Live TV", a side bar
         * title, or one of the two player toggles.
         */
        fun openSection(section: String) {
            val player = playerActivity
            when (section) {
                "Live TV" -> openLiveTv()
                "Toggle Picture in Picture" ->
                    if (player?.isInPictureInPictureMode == true) player.relaunchAfterPip() else player?.enterPictureInPictureMode()
                "Toggle Closed Captions" -> player?.toggleMpvOption()
                else -> launchLeanbackActivity(mapOf("tab" to (sectionTabs[section] ?: section)))
            }
        }

        fun openHome() = launchLeanbackActivity(emptyMap())

        /**
         * Plays the current channel, or the first guide channel when none was watched yet.
         */
        fun openLiveTv() {
            val channel = AppSettings.currentChannel.ifBlank { GuideProvider.loadEntries().firstOrNull()?.channel?.number }
            playChannel("channel", channel ?: return)
        }

        /**
         * [type] is "channel" (a channel number) or "recording" (a recording id), the player's
         * intent extras.
         */
        fun playChannel(type: String, id: String) = launch(Intent(instance, PlayerActivity::class.java).putExtra(type, id))

        fun launchLeanbackActivity(extras: Map<String, String>) =
            launch(Intent(instance, MainActivity::class.java).apply { extras.forEach { putExtra(it.key, it.value) } })

        private fun launch(intent: Intent) {
            instance.events.trySend(intent)
            instance.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
