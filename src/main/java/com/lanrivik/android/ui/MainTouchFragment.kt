/*
 * Hosts the app's bottom-navigation shell: it builds the tab menu from connection, kids-only and
 * kiosk settings, and swaps the matching child fragment into the content frame when a tab is
 * picked. Selecting a tab id through the navigation view is what loads content, so onViewCreated,
 * onResume and rebuildNavMenu all steer the screen by setting that id. Bus subscriptions made in
 * onStart and dropped in onStop rebuild the menu when DVR or kids-mode state changes. The startup
 * settings decide the first tab and whether the default channel starts playing, with resumeHandled
 * shared between the event collector and onResume.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.MainActivity
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.dvr.DVRClientChanged
import com.lanrivik.android.dvr.DVRServerSideSettingsRefreshed
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DataFilter
import com.lanrivik.android.util.GroupedLibraryList
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.MovieList
import com.lanrivik.android.util.SortType
import com.lanrivik.android.util.automatedTest
import com.lanrivik.app.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import org.jetbrains.anko.support.v4.withArguments

class MainTouchFragment : Fragment() {
    /**
     * Guide and On Now keep one instance each for the fragment's life, while the other tabs get a
     * new fragment on every selection.
     */
    val guideFragment = GuideFragment()
    val onNowFragment = OnNowFragment()

    /**
     * Set by any app event while started and cleared by onResume, so an event between resumes
     * stops the Live TV auto-play.
     */
    var resumeHandled = false
    /**
     * Automated tests always open On Now; otherwise a mapped startup section wins, else the last
     * tab. For example, with no mapped section and lastTab "dvr_passes" the Settings tab is
     * chosen.
     */
    private var selectedTabId: Int = if (automatedTest) {
        R.id.on_now_tab
    } else {
        startTabId ?: when(AppSettings.lastTab) {
            "guide" ->          R.id.guide_tab
            "dvr_library" ->    R.id.library_tab
            "dvr" ->            R.id.library_tab
            "dvr_tv_shows" ->   R.id.tv_shows_tab
            "dvr_movies" ->     R.id.movies_tab
            "dvr_search" ->     R.id.search_tab
            "dvr_schedule" ->   R.id.settings_tab
            "settings" ->       R.id.settings_tab
            "dvr_passes" ->     R.id.settings_tab
            else ->             R.id.on_now_tab
        }
    }

    init {
        // The collector is suspended below the started state, so only events that arrive while
        // visible set the flag.
        lifecycleScope.launchWhenStarted {
            ChannelsApp.instance.events.asFlow().collect {
                resumeHandled = true
            }
        }
    }

    /**
     * On Now and Guide are always present; two DVR tabs join only when connected, and the last tab
     * is About or Settings, giving three or five items.
     */
    private fun addMenuItems(menu: Menu): Menu {
        addMenuItem(menu, 1, "On Now",   R.id.on_now_tab,   R.drawable.on_now_tab)
        addMenuItem(menu, 2, "Guide",    R.id.guide_tab,    R.drawable.guide_tab)
        if (DvrDiscovery.isConnected) {
            if (!AppSettings.isKidsOnlyMode) {
                addMenuItem(menu, 3, "Library", R.id.library_tab, R.drawable.library_tab)
                addMenuItem(menu, 4, "Search",  R.id.search_tab,  R.drawable.search_tab)
            } else {
                addMenuItem(menu, 3, "TV Shows", R.id.tv_shows_tab, R.drawable.tab_tv_shows)
                addMenuItem(menu, 4, "Movies",   R.id.movies_tab,   R.drawable.tab_movies)
            }
        }
        if (AppSettings.isKioskMode) {
            addMenuItem(menu, 5, "About", R.id.about_tab, R.drawable.about_tab)
        } else {
            addMenuItem(menu, 6, "Settings", R.id.settings_tab, R.drawable.settings_tab)
        }
        return menu
    }

    /**
     * The order argument, not the call order, fixes where each item sits in the bar.
     */
    private fun addMenuItem(menu: Menu, order: Int, title: String, itemId: Int, iconRes: Int): MenuItem {
        val item = menu.add(0, itemId, order, title)
        item.isEnabled = true
        item.setIcon(iconRes)
        return item
    }

    /**
     * Only four section names map to a tab; any other value yields null, which lets selectedTabId
     * fall back to the last tab.
     */
    private val startTabId: Int?
        get() {
            return when(AppSettings.startupSection) {
                "On Now" ->     R.id.on_now_tab
                "Live TV" ->    R.id.guide_tab
                "Guide" ->      R.id.guide_tab
                "Library" ->    R.id.library_tab
                else ->         null
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_touch_fragment, container, false)
    }

    override fun onDestroyView() {
        (activity as? MainActivity)?.toolbar = null
        super.onDestroyView()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the subscriptions in onStart, so each start registers exactly one set of
        // handlers.
        Bus.unregister(this)
    }

    private fun onDvrClientChanged(w: MainTouchFragment, event: DVRClientChanged) {
        // Posting defers the rebuild to the view's message queue; with no view the event is
        // ignored.
        w.view?.post {
            w.rebuildNavMenu()
        }
    }

    private fun onKidsOnlyModeChanged(w: MainTouchFragment, event: KidsOnlyModeChanged) {
        w.view?.post {
            w.rebuildNavMenu()
        }
    }

    private fun onDvrServerSidChanged(w: MainTouchFragment, event: DVRServerSideSettingsRefreshed) {
        w.view?.post {
            w.rebuildNavMenu()
        }
    }

    private fun rebuildNavMenu() {
        // Needs the view, so calls before onViewCreated or after onDestroyView do nothing.
        val view = this.view ?: return
        val nav = view.findViewById<BottomNavigationView>(R.id.navigation)
        val selectedId = nav.selectedItemId
        // If the selected id is not in the menu, findItem gives null and the index is -1, which
        // makes getItem throw and leaves nothing reselected.
        val selectedIndex = nav.menu.children.indexOf(nav.menu.findItem(selectedId))
        nav.menu.clear()
        addMenuItems(nav.menu)
        // Restore the selection at the same position, if that position still exists
        runCatching { nav.menu.getItem(selectedIndex) }.onSuccess { item ->
            if (item.itemId == selectedId) item.isChecked = true else nav.selectedItemId = item.itemId
        }
    }

    override fun onStart() {
        super.onStart()

        activity?.window?.statusBarColor = resources.getColor(R.color.bar_tint)

        // Settings may have changed while stopped, so the menu is rebuilt before the subscriptions
        // resume.
        rebuildNavMenu()

        Bus.observe<DVRClientChanged>().subscribe { onDvrClientChanged(this, it) }.registerInBus(this)
        Bus.observe<KidsOnlyModeChanged>().subscribe { onKidsOnlyModeChanged(this, it) }.registerInBus(this)
        Bus.observe<DVRServerSideSettingsRefreshed>().subscribe { onDvrServerSidChanged(this, it) }.registerInBus(this)

        parentFragmentManager.showWhatsNewIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // Only the resume launch type reselects the start tab on every resume, and it plays Live
        // TV unless an event arrived since the last resume.
        if (AppSettings.startupLaunchType == "app_launch_resume") {
            val id = startTabId
            if (id != null) {
                view?.findViewById<BottomNavigationView>(R.id.navigation)?.selectedItemId = id
            }
            if (resumeHandled || AppSettings.startupSection != "Live TV") {
                resumeHandled = false
            } else {
                playDefaultChannel()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.toolbar = view.findViewById<Toolbar>(R.id.toolbar)

        // Runs before the listener is attached, so restoring the selection here does not load any
        // content.
        rebuildNavMenu()

        view.findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener {
            // Before any tab switch the whole child back stack is popped, with animations turned
            // off so the popped screens disappear without a transition.
            if (childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.fragments.forEach {
                    if (it is ToolbarFragment) {
                        it.setNoAnimation(true)
                    }
                }
                childFragmentManager.popBackStack(childFragmentManager.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            when (it.itemId) {
                R.id.settings_tab -> {
                    childFragmentManager.beginTransaction().run {
                        replace(R.id.content_frame, SettingsFragment() as Fragment, "settings")
                        commit()
                    }
                }
                R.id.about_tab -> {
                    childFragmentManager.beginTransaction().run {
                        replace(R.id.content_frame, AboutFragment() as Fragment, "about")
                        commit()
                    }
                }
                R.id.guide_tab -> {
                    childFragmentManager.beginTransaction().run {
                        replace(R.id.content_frame, guideFragment as Fragment, "guide")
                        commit()
                    }
                }
                R.id.tv_shows_tab -> {
                    // TV Shows and Movies share MoreTouchFragment and differ only in title and the
                    // list type given as filter state.
                    val filterState = GroupedLibraryList(SortType.NONE, DataFilter.getDefaultFilters())
                    val moreFragment = MoreTouchFragment().withArguments(
                        "title" to "TV Shows",
                        "showMenu" to true
                    )
                    childFragmentManager.beginTransaction().run {
                        // The filter state is set on the instance rather than passed as an
                        // argument.
                        moreFragment.filterState = filterState
                        replace(R.id.content_frame, moreFragment)
                        // Unlike the other tabs these go on the back stack, which the pop at the
                        // top of the listener clears on the next switch.
                        addToBackStack("tv_shows")
                        commit()
                    }
                }
                R.id.movies_tab -> {
                    val filterState = MovieList(SortType.NONE, DataFilter.getDefaultFilters())
                    val moreFragment = MoreTouchFragment().withArguments(
                        "title" to "Movies",
                        "showMenu" to true
                    )
                    childFragmentManager.beginTransaction().run {
                        moreFragment.filterState = filterState
                        replace(R.id.content_frame, moreFragment)
                        addToBackStack("movies")
                        commit()
                    }
                }
                R.id.library_tab -> {
                    childFragmentManager.beginTransaction().run {
                        replace(R.id.content_frame, LibraryFragment() as Fragment, "library")
                        commit()
                    }
                }
                R.id.search_tab -> {
                    childFragmentManager.beginTransaction().run {
                        replace(R.id.content_frame, SearchTouchFragment() as Fragment, "search")
                        commit()
                    }
                }
                R.id.on_now_tab -> {
                    childFragmentManager.beginTransaction().run {
                        replace(R.id.content_frame, onNowFragment as Fragment, "on_now")
                        commit()
                    }
                }
            }
            // Returning true lets the navigation view mark the item as selected.
            true
        }

        // Setting the id fires the listener above, which loads the first tab's content.
        if (startTabId == null || AppSettings.startupLaunchType == "app_launch") {
            view.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = selectedTabId
        }

        // Plain app launches start playback once here, while resume launches are handled in
        // onResume.
        if (AppSettings.startupLaunchType == "app_launch" && AppSettings.startupSection == "Live TV") {
            playDefaultChannel()
        }
    }

    private fun playDefaultChannel() {
        // Nothing is started while a player activity already exists.
        if (ChannelsApp.playerActivity != null) {
            return
        }

        var startVal: String? = AppSettings.startupChannel
        // "Default" and blank values both mean that no particular channel is asked for.
        if (startVal == "Default" || startVal.isNullOrBlank()) {
            startVal = null
        }

        // Falls back to the first guide entry when no matching channel is found
        val guideEntry = (if (startVal != null) {
            // Matches by channel id, as ChannelSetter saves it. If no channel matches, the first
            // guide entry is used, and with no entries nothing plays.
            GuideProvider.loadEntries().firstOrNull { it.channel.id == startVal }
        } else {
            null
        }) ?: GuideProvider.loadEntries().firstOrNull() ?: return

        // The channel is passed by number, with the current airing of that guide entry, and the
        // supplied callback starts the intent from this fragment.
        PlayerActivity.launch(requireContext(), guideEntry.channel.number, guideEntry.currentAiring(), null) { intent, _ ->
            startActivity(intent)
        }
    }
}
