/*
 * Hosts the main screen and routes links into it. onCreate reads test flags from the launch
 * intent, then launch waits for app setup, shows the main fragment (or the DVR-missing one) and,
 * once that commit has run, hands the launch intent to handleIntent; later intents come through
 * onNewIntent. handleIntent turns a "tab" extra into a side-bar selection, or a view link into the
 * player, a group or movie page, or a remote-access confirmation. On TV, key presses become
 * shortcuts and back walks fragments, then the side bar, then leaves. While started, a bus
 * subscription rechecks the DVR whenever the app resumes.
 */
package com.lanrivik.android

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.ui.GroupFragment
import com.lanrivik.android.ui.MainTouchFragment
import com.lanrivik.android.ui.MainTvFragment
import com.lanrivik.android.ui.MovieFragment
import com.lanrivik.android.ui.SideBar
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DisplayModeManager
import com.lanrivik.android.util.TvAppInfo
import com.lanrivik.android.util.automatedTest
import com.lanrivik.android.util.internalBuild
import com.lanrivik.android.util.log
import com.lanrivik.android.util.mockTime
import com.lanrivik.android.util.offline
import com.lanrivik.android.util.tvScanner
import com.lanrivik.android.util.verboseLogging
import com.github.druk.dnssd.DNSSDBindable
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments

class MainActivity : AppCompatActivity() {
    var toolbar: Toolbar? = null

    private val logTag = "MainActivity"
    /**
     * Shown in place of mainFragment only in internal builds with no DVR connected, outside
     * automated tests.
     */
    private val loadingFragment = DvrMissingFragment()
    /**
     * Bound to the looper of the thread creating the activity. It defers work onto that thread and
     * runs the 100 ms link retry.
     */
    private val mainHandler = Handler()

    /**
     * Chosen once at construction from the device type, so every later MainTvFragment check
     * follows the device type the activity was created on.
     */
    val mainFragment: Fragment = if (ChannelsApp.isTv) {
        MainTvFragment()
    } else {
        MainTouchFragment()
    }

    /**
     * Only touch devices scan for TV apps. Scanning starts with the activity (the player reads only
     * the value), then keeps the latest list for this activity's lifecycle; it starts out empty.
     */
    val serverFlow: StateFlow<List<TvAppInfo>>? = if (!ChannelsApp.isTv) {
        DNSSDBindable(ChannelsApp.instance).tvScanner().stateIn(lifecycleScope, SharingStarted.Eagerly, emptyList())
    } else {
        null
    }

    /**
     * A recognised "tab" extra wins and returns early, so the intent's link data is then ignored;
     * an unknown tab, or none, falls through to view-link handling. Side-bar selection happens
     * only with the TV fragment.
     */
    private fun handleIntent(intent: Intent) {
        log(logTag, "intent: $intent")

        val tab = intent.extras?.getString("tab")

        tab?.let {
            when (it) {
                "guide" -> {
                    // Only guide and on_now are remembered as the last tab; DVR entries are
                    // selected but not stored.
                    AppSettings.lastTab = "guide"

                    if (mainFragment is MainTvFragment) {
                        mainFragment.getSideBarFragment()?.selectEntry(it)
                    }
                    return
                }
                "on_now" -> {
                    AppSettings.lastTab = "on_now"

                    if (mainFragment is MainTvFragment) {
                        mainFragment.getSideBarFragment()?.selectEntry(it)
                    }
                    return
                }
                "dvr_recordings", "dvr_library", "dvr_schedule", "dvr_movies",
                "dvr_tv_shows", "dvr_up_next", "dvr_search" -> {
                    if (mainFragment is MainTvFragment) {
                        mainFragment.getSideBarFragment()?.selectEntry(it)
                    }

                    return
                }
                else -> {}
            }
        }

        if (intent.action == Intent.ACTION_VIEW || intent.action == "org.chromium.arc.intent.action.VIEW") {
            // Paths are matched by segment. For example, /play/channel/12 gives ["play",
            // "channel", "12"] and starts the player with channel "12"; any other second segment
            // does nothing.
            val path = intent.data?.pathSegments

            // Direct links: /play/channel/{id} and /play/recording/{id}
            if (path?.size == 3 && path[0] == "play") {
                val id = path[2]

                if (path[1] == "channel") {
                    startActivity<PlayerActivity>("channel" to id)
                } else if (path[1] == "recording") {
                    startActivity<PlayerActivity>("recording" to id)
                }
            }

            // For /dvr/movie/7, the container's fragment is replaced by a MovieFragment with
            // recording "7". It is added to the back stack under "movie", so back returns to the
            // previous page.
            if (path?.size == 3 && path[0] == "dvr") {
                val id = path[2]
                // At a cold start the link comes before the DVR's first load is done: it opens
                // once the page's group or recording is there.
                if (DvrDiscovery.server?.isLoaded == false) {
                    // While a server exists but isn't loaded, the same intent is retried every 100
                    // ms. With no server at all, null == false is false, so the link opens at
                    // once.
                    mainHandler.postDelayed({ handleIntent(intent) }, 100)
                    return
                }

                if (path[1] == "group") {
                    // commitAllowingStateLoss lets the commit go through even after the activity's
                    // state has been saved, but the change is then not kept in that saved state.
                    supportFragmentManager.beginTransaction()
                        .setTransition(4097)
                        .replace(com.lanrivik.app.R.id.fragment_container, GroupFragment().withArguments("group" to id), "group")
                        .addToBackStack("group")
                        .commitAllowingStateLoss()
                } else if (path[1] == "movie") {
                    supportFragmentManager.beginTransaction()
                        .setTransition(4097)
                        .replace(com.lanrivik.app.R.id.fragment_container, MovieFragment().withArguments("recording" to id), "movie")
                        .addToBackStack("movie")
                        .commitAllowingStateLoss()
                }
            }

            if (path?.size == 1 && path[0] == "remoteauth") {
                // Both the server and code query parameters are needed; if either is missing, the
                // link is dropped without a message.
                val server = intent.data?.getQueryParameter("server") ?: return
                val code = intent.data?.getQueryParameter("code") ?: return

                DvrDiscovery.confirmRemoteAccess(server, code) onError@ { _, message ->
                    mainHandler.post {
                        DvrDiscovery.showAccessFailure(this@MainActivity, message)
                    }
                }
            }
        }
    }

    /**
     * The work is posted and skipped if the activity is finishing or destroyed; in that case the
     * callback never runs and the launch intent goes unhandled.
     */
    private fun showMainFragment(callback: () -> Unit) {
        log(logTag, "showMainFragment")

        mainHandler.post {
            if (!isFinishing && !isDestroyed) {
                findViewById<ConstraintLayout>(R.id.loader).visibility = View.GONE

                val fragment = if (internalBuild && !DvrDiscovery.isConnected && !automatedTest) {
                    loadingFragment
                } else {
                    mainFragment
                }

                // Tagged "main" and made the primary navigation fragment, so back-stack pops go to
                // its child fragments first.
                val transaction = supportFragmentManager.beginTransaction()
                    .replace(com.lanrivik.app.R.id.fragment_container, fragment, "main")
                    .setPrimaryNavigationFragment(fragment)

                // runOnCommit fires after this transaction is applied, so the callback (which
                // handles the launch intent) sees the new fragment in place.
                transaction.runOnCommit {
                    log(logTag, "showMainFragment: callback")
                    callback()
                }

                transaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Posted so the selection happens after the current event finishes; on touch devices it does
     * nothing.
     */
    fun selectTab(tab: String) {
        if (mainFragment is MainTvFragment) {
            mainHandler.post {
                mainFragment.getSideBarFragment()?.selectEntry(tab)
            }
        }
    }

    /**
     * Setup finishes, then the main fragment is committed, then the activity's current intent is
     * handled, so a cold-start link waits for all of setup.
     */
    fun launch() {
        log(logTag, "launch")

        ChannelsApp.instance.setup {
            showMainFragment {
                handleIntent(intent)
            }
        }
    }

    /**
     * On TV, key-up events pass straight to super. Shortcut keys act on every other action and
     * return true, so focused views never see those events. Touch devices dispatch everything
     * normally.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (ChannelsApp.isTv) {
            return when (event.action) {
                KeyEvent.ACTION_UP -> {
                    super.dispatchKeyEvent(event)
                }
                else -> {
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_P -> {
                            ChannelsApp.playerActivity?.relaunchAfterPip()
                            return true
                        }
                        KeyEvent.KEYCODE_TV, 5124 -> {
                            ChannelsApp.openLiveTv()
                            return true
                        }
                        KeyEvent.KEYCODE_GUIDE -> {
                            if (mainFragment is MainTvFragment) {
                                selectTab("guide")
                            }
                            return true
                        }
                        KeyEvent.KEYCODE_DVR -> {
                            if (mainFragment is MainTvFragment) {
                                selectTab("dvr_library")
                            }
                            return true
                        }

                        // Each F key shares a shortcut with one coloured programme key. There are
                        // four shortcuts, read from AppSettings at each press, so a changed
                        // setting applies at once.
                        KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_PROG_BLUE -> {
                            ChannelsApp.openSection(AppSettings.getRemoteShortcutF1())
                            return true
                        }
                        KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_PROG_RED -> {
                            ChannelsApp.openSection(AppSettings.getRemoteShortcutF2())
                            return true
                        }
                        KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_PROG_GREEN -> {
                            ChannelsApp.openSection(AppSettings.getRemoteShortcutF3())
                            return true
                        }
                        KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_PROG_YELLOW -> {
                            ChannelsApp.openSection(AppSettings.getRemoteShortcutF4())
                            return true
                        }
                        else -> super.dispatchKeyEvent(event)
                    }
                }
            }
        } else {
            return super.dispatchKeyEvent(event)
        }
    }

    /**
     * Back tries, in order: enabled dispatcher callbacks, the fragment back stack, refocusing a
     * collapsed side bar on TV, and finally leaving the app.
     */
    override fun onBackPressed() {
        if (onBackPressedDispatcher.hasEnabledCallbacks()) {
            onBackPressedDispatcher.onBackPressed()
        } else {
            if (!supportFragmentManager.popBackStackImmediate()) {
                if (mainFragment is MainTvFragment) {
                    val sideBar = mainFragment.getSideBarFragment()

                    if (sideBar != null && !sideBar.isExpanded()) {
                        // A collapsed side bar gets the focus back instead of leaving the app
                        mainFragment.getSideBarFragment()?.view?.findViewById<SideBar>(R.id.side_bar)?.requestFocusRestore()
                        return
                    }
                }

                // Under automated tests, the loaded flag, the server and the three test flags are
                // reset before the task is finished and removed, so the next run starts fresh.
                // Otherwise the task only moves to the back and the activity stays alive.
                if (automatedTest) {
                    ChannelsApp.instance.loaded = false
                    DvrDiscovery.server = null

                    verboseLogging = false
                    offline = false
                    mockTime = false

                    finishAndRemoveTask()
                } else {
                    moveTaskToBack(true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log(logTag, "onCreate: bundle=${savedInstanceState != null} intent=$intent")

        // The saved state is deliberately not passed on
        super.onCreate(null)

        setContentView(com.lanrivik.app.R.layout.activity_main)

        if (!ChannelsApp.isTv) {
            window.navigationBarColor = resources.getColor(com.lanrivik.app.R.color.black)
        }

        // Each flag keeps its current value when its extra is absent; screenshot_dvr is read only
        // under automated tests.
        offline = intent.getBooleanExtra("screenshot", offline)

        if (automatedTest) {
            mockTime = intent.getBooleanExtra("screenshot_dvr", mockTime)
        }

        verboseLogging = intent.getBooleanExtra("screenshot_expanded_nav", verboseLogging)

        DisplayModeManager.onAppLaunch(this)

        launch()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A null intent is ignored; any other is routed the same way as the launch intent.
        if (intent == null) {
            return
        }

        handleIntent(intent)
    }

    /**
     * The subscription is registered against this activity and onStop unregisters it, so the check
     * runs only between start and stop.
     */
    override fun onStart() {
        log(logTag, "onStart")

        super.onStart()

        // Every time we're brought into the foreground, ensure that we're still connected to the DVR, and if we for whatever reason aren't,
        // explicitly reconnect to the DVR we were last on.
        Bus.observe<AppStateChanged>().subscribe {
            // Paused events are ignored. With no server, the saved DVR is restored. With a server,
            // it is refreshed first, and the saved DVR is restored only if the server afterwards
            // is missing or lacks DVR enabled (isDvrEnabled != true also covers null).
            if (!it.paused) {
                DvrDiscovery.apply {
                    server.let {
                        if (it == null) {
                            tryRestoreSaved(true)
                        } else {
                            server?.refresh {
                                if (DvrDiscovery.server?.isDvrEnabled != true) {
                                    DvrDiscovery.tryRestoreSaved(true)
                                }
                            }
                        }
                    }
                }
            }
        }.registerInBus(this)
    }

    override fun onStop() {
        super.onStop()
        Bus.unregister(this)
    }
}
