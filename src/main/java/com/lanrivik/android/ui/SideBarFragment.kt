/*
 * Builds and runs the app's side navigation bar, a list of sections that each pair a name with one
 * page fragment, drawn as buttons and shown one at a time in the sidebar container. rebuildEntries
 * decides which entries exist from tab settings, DVR availability and kids mode, and
 * renderEntryButtons turns that list into buttons that each entry holds through a weak reference.
 * Clicks, selectEntry and onResume all go through switchEntry, which replaces the page and, once
 * the change is committed, collapses the bar and runs the entry's callback. currentEntryName is
 * the shared state that marks the selected button and carries over rebuilds. expandSidebar and
 * collapseSidebar animate the bar's width, image and settings button, and the start-up settings
 * decide whether a section or live TV opens on launch.
 */
package com.lanrivik.android.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Outline
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.view.iter.children
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.SideBarPageFragment
import com.lanrivik.android.dvr.DVRClientChanged
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.DVRServerSideSettingsRefreshed
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.automatedTest
import com.lanrivik.android.util.log
import com.lanrivik.android.util.verboseLogging
import com.lanrivik.app.R
import lib.rxbus.core.RxBus
import lib.rxbus.core.RxBusUtil
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import org.jetbrains.anko.dip
import java.lang.ref.WeakReference

/**
 * Sidebar (collapsed/expanded animation, kiosk/DVR-aware entries) plus
 * navigation between its sections and app-launch resume behavior.
 */
class SideBarFragment : Fragment() {
    /**
     * Each entry binds a name to a single page fragment instance made with this sidebar, so
     * switching back to a section reuses that same fragment object; the lambda is the callback run
     * after a switch, or on re-selection while expanded.
     */
    private val onNowEntry = FragmentAction("on_now", OnNowFragment()) { it.onSideBarClick() }
    private val guideEntry = FragmentAction("guide", GuideFragment()) { it.onSideBarClick() }
    private val recordingsEntry = FragmentAction("dvr_recordings", RecordingsFragment()) { it.onSideBarClick() }
    private val upNextEntry = FragmentAction("dvr_up_next", UpNextFragment()) { it.onSideBarClick() }
    private val tvShowsEntry = FragmentAction("dvr_tv_shows", TvShowsFragment2()) { it.onSideBarClick() }
    private val moviesEntry = FragmentAction("dvr_movies", MoviesFragment2()) { it.onSideBarClick() }
    /**
     * These two share their names with tvShowsEntry and moviesEntry. rebuildEntries adds only one
     * of each pair, chosen by isEnhancedLibrary, so a name lookup finds whichever is current and
     * currentEntryName stays valid when that setting changes.
     */
    private val tvShowsDvrEntry = FragmentAction("dvr_tv_shows", TvShowsFragment()) { it.onSideBarClick() }
    private val moviesDvrEntry = FragmentAction("dvr_movies", MoviesFragment()) { it.onSideBarClick() }
    private val libraryEntry = FragmentAction("dvr_library", LibraryFragment()) { it.onSideBarClick() }
    private val searchEntry = FragmentAction("dvr_search", SearchFragment()) { it.onSideBarClick() }
    private val scheduleEntry = FragmentAction("dvr_schedule", ScheduleFragment()) { it.onSideBarClick() }
    private val settingsEntry = FragmentAction("settings", SettingsFragment()) { it.onSideBarClick() }
    private val aboutEntry = FragmentAction("about", AboutFragment()) { it.onSideBarClick() }
    private val kidsEntry = FragmentAction("kids", KidsLibraryFragment()) { it.onSideBarClick() }

    /**
     * Set from outside to skip the start-up navigation on the next onStart. onStart clears it
     * again, but only when the launch type is app_launch_resume.
     */
    private var suppressNextStart = false

    /**
     * Holds the latest expand animation so collapseSidebar can cancel it; collapse animations are
     * not kept here.
     */
    private var expandAnimator: Animator? = null

    /**
     * Replaced as a whole by rebuildEntries and never changed in place, so a list returned by
     * getEntriesList stays a snapshot of the entries at that moment.
     */
    private var entries: List<FragmentAction<out SideBarPageFragment>> = mutableListOf()

    /**
     * Automated test runs always start on "on_now"; otherwise the start-up section opens, as on
     * touch, or else the last saved tab is restored.
     */
    private var currentEntryName: String = if (automatedTest) "on_now" else getEntryNameForTab() ?: AppSettings.lastTab

    /**
     * Read on every access, so a kiosk-mode change sends the settings button to About on its next
     * use without a rebuild.
     */
    private val settingsOrAboutEntry: FragmentAction<out ToolbarFragment>
        get() = if (AppSettings.isKioskMode) aboutEntry else settingsEntry

    fun getEntriesList(): List<FragmentAction<out SideBarPageFragment>> = entries

    private fun onSettingsButtonClick(view: View?) {
        // Passes false so the back stack is kept, though switchEntry still empties it when leaving
        // settings or about.
        switchEntry(settingsOrAboutEntry, view, false)
    }

    init {
        // Runs while the view is still null, so only entries is filled here; the buttons are first
        // drawn in onViewCreated.
        rebuildEntries()
        // Every event from the app's event stream rebuilds the entries, but only while this
        // fragment is at least started; collection is suspended otherwise.
        lifecycleScope.launchWhenStarted {
            ChannelsApp.instance.events.asFlow().collect { rebuildEntries() }
        }
    }

    /**
     * Maps the start-up section setting to an entry name, for example Up Next to dvr_up_next. Live
     * TV also maps to guide, and any other value, including Kids or Search, gives null.
     */
    private fun getEntryNameForTab(): String? = when (AppSettings.startupSection) {
        "On Now" -> "on_now"
        "Guide" -> "guide"
        "Up Next" -> "dvr_up_next"
        "Recordings" -> "dvr_recordings"
        "TV Shows" -> "dvr_tv_shows"
        "Movies" -> "dvr_movies"
        "Library" -> "dvr_library"
        "Schedule" -> "dvr_schedule"
        "Live TV" -> "guide"
        else -> null
    }

    private fun playLiveTvOnLaunch() {
        // Does nothing while a player is already open, so a later start does not launch a second
        // player over it.
        if (ChannelsApp.playerActivity != null) return
        val name = AppSettings.startupChannel.takeIf { it != "Default" && !it.isNullOrBlank() }
        val guideEntries = GuideProvider.loadEntries()
        // Matches on the channel id, as ChannelSetter saves it. An unknown id falls back to the
        // first guide entry, and an empty guide plays nothing.
        val entry = (if (name != null) guideEntries.firstOrNull { it.channel.id == name } else null)
            ?: guideEntries.firstOrNull() ?: return
        PlayerActivity.launch(requireContext(), entry.channel.number, entry.currentAiring(), null) { intent, _ ->
            startActivity(intent)
        }
    }

    /**
     * Settings and about always resolve to the kiosk-dependent entry, which is never in entries;
     * any other name is searched in the current list and gives null once a rebuild has dropped it.
     */
    private fun findEntryByName(name: String): FragmentAction<*>? =
        if (name == "settings" || name == "about") {
            settingsOrAboutEntry
        } else {
            entries.firstOrNull { it.name == name }
        }

    /** Switches to the named entry, clearing the back stack first. */
    fun selectEntry(name: String) {
        val entry = findEntryByName(name) ?: return
        switchEntry(entry, entry.view?.get(), true)
    }

    /**
     * [clearBackStack] pops the whole back stack and removes dialogs on top; false keeps it.
     * Re-selecting an entry already shown only collapses the sidebar (if expanded) and runs its callback.
     */
    private fun switchEntry(entry: FragmentAction<*>, view: View?, clearBackStack: Boolean) {
        val tag = "sidebar_entry-${entry.name}"
        // Without a clear, a fragment with this tag anywhere in the manager counts as shown, even
        // one beneath others; with a clear, only the topmost fragment counts.
        val alreadyShown = if (!clearBackStack) {
            parentFragmentManager.fragments.any { it.tag == tag }
        } else {
            parentFragmentManager.fragments.lastOrNull()?.tag == tag
        }
        if (alreadyShown) {
            // A repeat selection while collapsed does nothing at all; while expanded it collapses
            // the bar and runs the entry callback again.
            if (isExpanded()) {
                collapseSidebar()
                entry.invokeCallback()
            }
            return
        }

        // Read before currentEntryName changes: leaving settings or about empties the back stack
        // even when the caller asked to keep it.
        val wasOnSettings = currentEntryName == "settings" || currentEntryName == "about"

        log("SideBarFragment", "switching to ${entry.name}")

        // Must run before currentEntryName is updated, because getSelectedButton finds the button
        // through that name; otherwise the old button would stay highlighted.
        getSelectedButton()?.isSelected = false

        currentEntryName = entry.name
        view?.isSelected = true

        if (clearBackStack || wasOnSettings) {
            // Each popBackStack call enqueues the pop of one entry, so calling it
            // backStackEntryCount times empties the stack, and these pops run before the
            // transaction below because the manager runs queued actions in order.
            val backStackCount = parentFragmentManager.backStackEntryCount
            for (i in 0 until backStackCount) {
                parentFragmentManager.popBackStack()
            }
        }

        val fragmentTransaction = parentFragmentManager.beginTransaction()
        if (clearBackStack) {
            // Walks from the top of the fragment list and stops at the first fragment that is not
            // a DialogFragment. Only that unbroken top run is removed.
            for (fragment in parentFragmentManager.fragments.reversed()) {
                if (fragment is DialogFragment) {
                    fragmentTransaction.remove(fragment)
                } else {
                    break
                }
            }
        }
        // The page is not added to the back stack, so Back does not step through sidebar sections;
        // the cast is needed because the entry holds the fragment by its page type.
        fragmentTransaction.replace(R.id.sidebar_container, entry.fragment as Fragment, tag)
        // Collapsing and the callback wait until the replace has been carried out, so the callback
        // runs with the new page in place.
        fragmentTransaction.runOnCommit { finishEntrySwitch(entry) }
        // Allowing state loss lets a switch from onResume or from a late event go through even
        // after state was saved, at the cost of losing that switch on restore.
        fragmentTransaction.commitAllowingStateLoss()
    }

    private fun finishEntrySwitch(entry: FragmentAction<*>) {
        collapseSidebar()
        entry.invokeCallback()
    }

    override fun onPause() {
        super.onPause()
        // Matches the subscriptions that onResume tracks against this fragment.
        RxBus.unregister(this)
    }

    override fun onResume() {
        log("SideBarFragment", "onResume")

        super.onResume()

        // Each resume subscribes anew to these four events, and each of them only rebuilds the
        // entries.
        RxBusUtil.track(RxBus.bus.ofType(SideBarEntriesChanged::class.java)
                .subscribe { onSideBarEntriesChanged(it) }, this)
        RxBusUtil.track(RxBus.bus.ofType(KidsOnlyModeChanged::class.java)
                .subscribe { onKidsOnlyModeChanged(it) }, this)
        RxBusUtil.track(RxBus.bus.ofType(DVRClientChanged::class.java)
                .subscribe { onDvrClientChanged(it) }, this)
        RxBusUtil.track(RxBus.bus.ofType(DVRServerSideSettingsRefreshed::class.java)
                .subscribe { onDvrServerChanged(it) }, this)

        // Falls back to the first entry when the saved name is not among the entries, for example
        // after its tab was turned off. With the back stack kept, a page already in the manager is
        // left alone and the bar only collapses if it is expanded.
        val entry = getCurrentEntry() ?: entries.first()
        switchEntry(entry, entry.view?.get(), false)

        refreshFragmentStack(parentFragmentManager)
    }

    /** On the root screen (empty back stack) the side bar is shown again if something hid it. */
    private fun refreshFragmentStack(fm: FragmentManager) {
        if (fm.backStackEntryCount == 0 && isHidden) fm.beginTransaction().show(this).commitAllowingStateLoss()
    }

    override fun onStart() {
        log("SideBarFragment", "onStart")

        super.onStart()

        // Resume launches redo the start-up navigation on every start unless one start is
        // suppressed. Live TV plays a channel, and any other mapped section is selected with the
        // back stack cleared; for example the Movies section leads to selectEntry of dvr_movies.
        if (AppSettings.startupLaunchType == "app_launch_resume") {
            if (!suppressNextStart) {
                if (AppSettings.startupSection == "Live TV") {
                    playLiveTvOnLaunch()
                } else {
                    getEntryNameForTab()?.let { selectEntry(it) }
                }
            }
            // Cleared after one skipped start, so each call to setSuppressNextStart(true)
            // suppresses a single start.
            suppressNextStart = false
        }
    }

    fun setSuppressNextStart(value: Boolean) {
        suppressNextStart = value
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clips the sidebar image to an oval that fits its current bounds, which is a circle when
        // the image is square.
        view.findViewById<ImageView>(R.id.sidebar_image).apply {
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
        }

        renderEntryButtons()

        // Plain app launches play live TV once per view creation, while resume launches are
        // handled in onStart.
        if (AppSettings.startupLaunchType == "app_launch" && AppSettings.startupSection == "Live TV") {
            playLiveTvOnLaunch()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.sidebar_fragment, container, false)

    /**
     * Returns null when the current entry has no drawn button or when its weakly held view has
     * been collected.
     */
    fun getSelectedButton(): SideBarButton? = getCurrentEntry()?.view?.get() as SideBarButton?

    private fun getCurrentEntry(): FragmentAction<*>? = findEntryByName(currentEntryName)

    /**
     * These bus handlers only rebuild the list; the new buttons are drawn later through the posted
     * render.
     */
    private fun onSideBarEntriesChanged(event: SideBarEntriesChanged) {
        rebuildEntries()
    }

    private fun onKidsOnlyModeChanged(event: KidsOnlyModeChanged) {
        rebuildEntries()
    }

    private fun onDvrClientChanged(event: DVRClientChanged) {
        rebuildEntries()
    }

    private fun onDvrServerChanged(event: DVRServerSideSettingsRefreshed) {
        rebuildEntries()
    }

    private fun rebuildEntries() {
        // The order of additions is the button order from top to bottom, and the settings or about
        // entry is never part of this list.
        val newEntries = mutableListOf<FragmentAction<out SideBarPageFragment>>()

        val appSettings = AppSettings

        if (AppSettings.tabEnabled("On Now")) {
            newEntries.add(onNowEntry)
        }

        if (AppSettings.tabEnabled("Guide")) {
            newEntries.add(guideEntry)
        }

        // With verbose logging on, the same six DVR entries are always added, ignoring DVR
        // availability, kids mode and their tab settings, and the plain TV Shows and Movies pages
        // are used.
        if (verboseLogging) {
            newEntries.add(upNextEntry)
            newEntries.add(recordingsEntry)
            newEntries.add(tvShowsEntry)
            newEntries.add(moviesEntry)
            newEntries.add(libraryEntry)
            newEntries.add(searchEntry)
        } else {
            val dvrServer = DvrDiscovery.server
            // Without a discovered server, or with DVR disabled, only On Now and Guide can appear.
            if (dvrServer?.isDvrEnabled == true) {
                if (AppSettings.tabEnabled("Up Next") && !appSettings.isKidsOnlyMode) {
                    newEntries.add(upNextEntry)
                }

                if (AppSettings.tabEnabled("Recordings") && !appSettings.isKidsOnlyMode) {
                    newEntries.add(recordingsEntry)
                }

                // Kids-only mode forces TV Shows and Movies in even when their tabs are off, while
                // it removes every other DVR entry. Example: kids-only mode, enhanced library and
                // DVR enabled give On Now and Guide if their tabs allow, then the TvShowsFragment
                // and MoviesFragment entries, and nothing more.
                if (AppSettings.tabEnabled("TV Shows") || appSettings.isKidsOnlyMode) {
                    newEntries.add(if (appSettings.isEnhancedLibrary) tvShowsDvrEntry else tvShowsEntry)
                }

                if (AppSettings.tabEnabled("Movies") || appSettings.isKidsOnlyMode) {
                    newEntries.add(if (appSettings.isEnhancedLibrary) moviesDvrEntry else moviesEntry)
                }

                if (AppSettings.tabEnabled("Library") && !appSettings.isKidsOnlyMode) {
                    newEntries.add(libraryEntry)
                }

                // The kids entry needs both the kids section setting and its tab, and is hidden in
                // kids-only mode.
                if (appSettings.isKidsSection && AppSettings.tabEnabled("Kids") && !appSettings.isKidsOnlyMode) {
                    newEntries.add(kidsEntry)
                }

                if (AppSettings.tabEnabled("Schedule") && !appSettings.isKidsOnlyMode) {
                    newEntries.add(scheduleEntry)
                }

                if (AppSettings.tabEnabled("Search") && !appSettings.isKidsOnlyMode) {
                    newEntries.add(searchEntry)
                }
            }
        }

        entries = newEntries
        // Posting defers the redraw to the view's message queue and skips it when there is no view
        // yet. currentEntryName is left as is, so if its entry was removed no button is marked as
        // selected.
        view?.post { renderEntryButtons() }
    }

    private fun renderEntryButtons() {
        val entriesContainer = view?.findViewById<LinearLayout>(R.id.sidebar_items) ?: return
        entriesContainer.removeAllViews()

        // Tighter vertical padding the more entries there are
        val vPadding = requireActivity().dip(when {
            // Example: eight or more entries get 12dp of top and bottom padding, six or seven get
            // 14dp, and five or fewer get 16dp.
            entries.size > 7 -> 12
            entries.size > 5 -> 14
            else -> 16
        })

        entries.forEach { entry ->
            fun SideBarButton.setup() {
                findViewById<TextView>(R.id.sidebar_button_title).text = entry.fragment.title2
                when {
                    // A subtitle becomes the icon text and wins over number, which is used as a
                    // background resource id for the icon view.
                    entry.fragment.subtitle != null -> findViewById<AppCompatTextView>(R.id.sidebar_btn_icon).text = entry.fragment.subtitle
                    entry.fragment.number != null -> with(findViewById<AppCompatTextView>(R.id.sidebar_btn_icon)) {
                        setBackgroundResource(entry.fragment.number!!)
                    }
                }

                setPadding(paddingLeft, vPadding, paddingRight, vPadding)

                // Selection comes from currentEntryName, so after a rebuild the same section stays
                // highlighted while it is still present.
                isSelected = entry.name == currentEntryName
                setOnClickListener {
                    onEntryButtonClick(entry, it)
                }

                // Weak so the entry, which lives as long as this fragment, does not keep a removed
                // button alive; getSelectedButton and selectEntry read it back.
                entry.view = WeakReference(this)

                view?.findViewById<LinearLayout>(R.id.sidebar_items)!!.addView(this)
            }

            (LayoutInflater.from(context).inflate(R.layout.sidebar_button, view?.findViewById<ViewGroup>(R.id.sidebar_items), false) as SideBarButton).setup()
        }

        view?.findViewById<ViewGroup>(R.id.sidebar_items)!!.children().firstOrNull()?.let {
            // The first button takes a fixed id and points Up focus at itself, so D-pad Up stops
            // at the top of the list.
            it.id = R.id.sidebar_first_btn
            it.nextFocusUpId = R.id.sidebar_first_btn
        }

        // The last button and the settings button point at each other, and settings points Down at
        // itself, so focus cannot leave the bar downward.
        val lastButton = view?.findViewById<ViewGroup>(R.id.sidebar_items)!!.children().lastOrNull()
        lastButton?.let {
            it.id = R.id.sidebar_last_btn
            it.nextFocusDownId = view?.findViewById<View>(R.id.sidebar_btn_settings)!!.id
        }
        view?.findViewById<View>(R.id.sidebar_btn_settings)!!.also {
            it.alpha = 0f
            it.nextFocusUpId = R.id.sidebar_last_btn
            it.nextFocusDownId = it.id
            it.findViewById<AppCompatTextView>(R.id.sidebar_btn_icon).text = settingsOrAboutEntry.fragment.subtitle
            it.findViewById<TextView>(R.id.sidebar_button_title).text = settingsOrAboutEntry.fragment.title2
            it.isSelected = settingsOrAboutEntry.name == currentEntryName
            it.setOnClickListener {
                onSettingsButtonClick(it)
            }
        }
        settingsOrAboutEntry.view = WeakReference(view?.findViewById<View>(R.id.sidebar_btn_settings))
    }

    private fun onEntryButtonClick(entry: FragmentAction<*>, view: View) {
        switchEntry(entry, view, false)
    }

    fun collapseSidebar() {
        // The selected icon color is set even when the bar is already collapsed, since this comes
        // before the early return.
        getSelectedButton()?.findViewById<AppCompatTextView>(R.id.sidebar_btn_icon)?.setTextColor(resources.getColor(
                R.color.tab_selected))

        if (!isExpanded()) {
            return
        }

        // Cancelling keeps a running expand from showing the titles when it ends, through its
        // cancelled flag.
        expandAnimator?.cancel()
        view?.findViewById<ViewGroup>(R.id.sidebar_items)!!.children().forEach {
            if (it is SideBarButton) {
                it.findViewById<TextView>(R.id.sidebar_button_title).visibility = View.INVISIBLE
            }
        }
        view?.findViewById<View>(R.id.sidebar_btn_settings)!!.findViewById<TextView>(R.id.sidebar_button_title).visibility = View.INVISIBLE

        val width = AnimatorSet()
        width.playTogether(
                ValueAnimator.ofInt(resources.getDimension(R.dimen.sidebar_open_width).toInt(), resources.getDimension(R.dimen.sidebar_closed_width).toInt()).apply {
                    addUpdateListener {
                        view?.findViewById<View>(R.id.sidebar_fragment_container)?.let {
                            val layoutParams = it.layoutParams
                            layoutParams.width = animatedValue as Int
                            it.layoutParams = layoutParams
                        }
                    }
                },
                ObjectAnimator.ofFloat(view?.findViewById<View>(R.id.sidebar_image), "alpha", 0f),
                ObjectAnimator.ofFloat(view?.findViewById<View>(R.id.sidebar_btn_settings), "alpha", 0f),

                ObjectAnimator.ofFloat(view?.findViewById<View>(R.id.sidebar_fragment_container), "translationZ", 0f)
        )
        width.duration = 300
        width.start()
    }

    fun expandSidebar() {
        if (isExpanded()) {
            return
        }

        // Stops before any color or animator change when the view or its container is missing.
        view?.findViewById<View>(R.id.sidebar_fragment_container) ?: return

        // Restores the state-list color that collapseSidebar replaced with the fixed selected
        // color.
        getSelectedButton()?.findViewById<AppCompatTextView>(R.id.sidebar_btn_icon)?.setTextColor(resources.getColorStateList(
                R.color.sidebar_button))

        val width = AnimatorSet()
        width.playTogether(
                ValueAnimator.ofInt(resources.getDimension(R.dimen.sidebar_closed_width).toInt(), resources.getDimension(R.dimen.sidebar_open_width).toInt()).apply {
                    addUpdateListener {
                        view?.findViewById<View>(R.id.sidebar_fragment_container)?.let {
                            val layoutParams = it.layoutParams
                            layoutParams.width = animatedValue as Int
                            it.layoutParams = layoutParams
                        }
                    }
                },
                ObjectAnimator.ofFloat(view?.findViewById<View>(R.id.sidebar_image), "alpha", 1f),
                ObjectAnimator.ofFloat(view?.findViewById<View>(R.id.sidebar_btn_settings), "alpha", 1f),

                ObjectAnimator.ofFloat(view?.findViewById<View>(R.id.sidebar_fragment_container), "translationZ", 100f)
        )
        width.duration = 100
        expandAnimator = width
        // Android calls onAnimationEnd after onAnimationCancel as well, so the flag keeps a
        // cancelled expand from showing the titles.
        width.addListener(object : Animator.AnimatorListener {
            private var cancelled = false

            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) return
                // The view may be gone by the time the animation ends, and then nothing is shown.
                val root = view ?: return
                root.findViewById<ViewGroup>(R.id.sidebar_items)!!.children().forEach {
                    if (it is SideBarButton) {
                        it.findViewById<TextView>(R.id.sidebar_button_title).visibility = View.VISIBLE
                    }
                }
                root.findViewById<View>(R.id.sidebar_btn_settings)!!.findViewById<TextView>(R.id.sidebar_button_title).visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) { cancelled = true }

            override fun onAnimationStart(animation: Animator) {}
        })
        width.start()
    }

    /**
     * Because the image alpha is animated, the bar counts as expanded from the first frame of an
     * expand until the last frame of a collapse, so calling expandSidebar during a collapse does
     * nothing.
     */
    fun isExpanded() = view?.findViewById<ImageView>(
        R.id.sidebar_image)!!.alpha > 0f

}
