/*
 * Shows one recording group: it fills a header with the title, summary, image and favorite badge,
 * lists the group's recordings, and offers toolbar items and buttons that call server actions. On
 * TV, groups that are neither sports events nor news use a horizontal grid plus a season strip,
 * and callbacks passed to both adapters keep them in step. Other groups and devices get a vertical
 * list with sticky headers. onCreate resolves the group, onViewCreated builds the adapter, and
 * onResume reloads the recordings and subscribes to GroupUpdated until onPause. A matching update
 * is posted to the view, where refreshGroup reapplies the badge, reloads the recordings and
 * rebuilds the menu.
 */
package com.lanrivik.android.ui

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResultListener
import androidx.leanback.widget.ShadowOverlayHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.GroupUpdated
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.dvr.SearchGroup
import com.lanrivik.android.roundedCorners
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.ChannelAudience
import com.lanrivik.android.util.StickyHeaderDecoration
import com.lanrivik.android.util.logDebug
import com.lanrivik.android.util.DialogHelper.showSingleChoiceDialog
import com.lanrivik.app.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.withArguments

class GroupFragment : ToolbarFragment() {
	var group: Group? = null
		private set
	/**
	 * Assigned only in onViewCreated after the group null check, so code that touches it first
	 * checks that the group is set.
	 */
	private lateinit var adapter: RecordingGroupAdapter
	/**
	 * Built in onCreate; used only to prepare the TV grid's parent for shadows.
	 */
	lateinit var shadowHelper: ShadowOverlayHelper
	/**
	 * Set when the header image fails, so refreshGroup then leaves the favorite badge hidden.
	 */
	var loadFailed = false

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.group_info, container, false)

	override fun onPause() {
		super.onPause()
		// Pairs with the subscription made in onResume, so each resume holds only one live
		// GroupUpdated subscription.
		Bus.unregister(this)
	}

	override fun onResume() {
		logDebug("GroupFragment", "onResume: ${group?.Name}")
		super.onResume()
		setupToolbar(group?.Name ?: "", true)
		// The adapter is lateinit and exists only when a group was found.
		if (group != null) adapter.loadRecordings()
		showGroupMenu(view)
		Bus.observe<GroupUpdated>().subscribe { onGroupUpdated(it) }.registerInBus(this)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Before Android M the layout gets extra padding here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			with(view.findViewById<ConstraintLayout>(R.id.group_container)) {
				// Example: padding of 16/16/16/16 becomes 32 left, 24 top, 32 right and 16 bottom.
				setPadding(paddingLeft * 2, paddingTop * 3 / 2, paddingRight * 2, paddingBottom)
			}
		}

		// With no group, the method stops here, so no adapter, listeners or menu are set up.
		val group = group ?: return

		view.findViewById<TextView>(R.id.group_title).text = group.Name
		view.findViewById<TextView>(R.id.group_description).text = group.summaryText
		view.findViewById<TextView>(R.id.group_title).apply {
			maxLines = if (ChannelsApp.isPhoneOnly) 2 else 1
		}
		// Both min and max lines are set, so the description keeps a fixed height of 5 lines on TV
		// and 4 elsewhere.
		val lines =  when {
			ChannelsApp.isTv -> 5
			ChannelsApp.isTablet -> 4
			else -> 4
		}
		view.findViewById<TextView>(R.id.group_description).apply {
			minLines = lines
			maxLines = lines
		}
		if (ChannelsApp.isTv) {
			view.findViewById<LinearLayout>(R.id.group_info).apply {
				// Turning off clipping lets children draw outside the container's bounds on TV.
				clipToPadding = false
				clipChildren = false
			}
		}

		ImageLoader.with(this)
				.load(group.Image)
				.roundedCorners(4)
				.apply {
					// Both callbacks return false, so Glide still places the result or error into
					// the ImageView itself.
					listener(object : RequestListener<Drawable> {
						override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
							// The badge appears only once the image is ready, and only for
							// favorited groups.
							view.findViewById<TextView>(R.id.fav_badge).visibility = if (group.Favorited) View.VISIBLE else View.GONE
							return false
						}

						override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
							view.findViewById<TextView>(R.id.fav_badge).visibility = View.GONE
							loadFailed = true
							return false
						}
					}).into(view.findViewById<ImageView>(R.id.group_image))
				}

		// The season strip and the horizontal grid are used only on TV, and only for groups that
		// are neither sports events nor news.
		val usePagerGrid = ChannelsApp.isTv && !group.isSportsEvent() && !group.isNews()
		// Null when there is no strip, so the later seasonAdapter?. calls do nothing.
		val seasonAdapter = if (usePagerGrid) with(view.findViewById<RecyclerView>(R.id.group_seasons)) {
			layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false)
			// Tapping a season scrolls the recordings grid to the position the season adapter
			// hands back; an IllegalArgumentException from the scroll is swallowed.
			val seasonAdapter = SeasonAdapter(requireContext(), group) {
				try {
					val grid = view.findViewById<View>(R.id.group_recordings)
					if (grid is androidx.leanback.widget.HorizontalGridView) {
						RecordingHelpers.scrollToPosition(grid, it)
					}
				} catch (e: IllegalArgumentException) {
					// Ignored
				}
			}
			adapter = seasonAdapter
			seasonAdapter
		} else null

		// Makes only the first reload scroll the season strip back to its start.
		var first = true
		// The recording adapter calls this with recordings keyed by season and the season order.
		// It then fills the strip and focuses the grid's first child.
		val reloadLeanback: (Map<Int, List<Recording>>, List<Int>) -> Unit = { map, seasons ->
			if (first) {
				view.findViewById<RecyclerView>(R.id.group_seasons)?.scrollToPosition(0)
			}

			seasonAdapter?.setData(map, seasons)

			val horizontalGridView = view.findViewById<View>(R.id.group_recordings) as? androidx.leanback.widget.HorizontalGridView
			if (horizontalGridView != null) {
				horizontalGridView.children.firstOrNull()?.requestFocus()
			}
			first = false
		}
		// Called with the season of the focused recording. The strip scrolls to that season's
		// index in the list and marks it selected.
		val onFocusChange: (List<Int>, Int) -> Unit = { seasons, it ->
			try {
				val index = seasons.indexOf(it)
				view.findViewById<RecyclerView>(R.id.group_seasons)?.smoothScrollToPosition(index)
				seasonAdapter?.selectSeason(it)
			} catch (e: IllegalArgumentException) {
				// Ignored
			}
		}

		// Returns true only if a selected season chip took focus, letting the grid hand UP presses
		// to the strip.
		val focusUp = {
			view.findViewById<RecyclerView>(R.id.group_seasons)
					?.children
					?.firstOrNull { it.isSelected }?.requestFocus(View.FOCUS_UP) ?: false
		}
		adapter = RecordingGroupAdapter(group, this, reloadLeanback, onFocusChange, focusUp)

		view.findViewById<LinearLayout>(R.id.linearLayout).apply {
			// Each child of the button row gets its position, so handleDpadKey can tell the first
			// and last buttons apart.
			for (i in 0 until childCount) {
				getChildAt(i).setOnKeyListener { v, keyCode, event ->
					return@setOnKeyListener handleDpadKey(view, i, v, keyCode, event)
				}
			}
		}

		view.findViewById<View>(R.id.group_recordings).apply {
			when (this) {
				is androidx.leanback.widget.HorizontalGridView -> {
					horizontalSpacing = requireActivity().dip(16)
					shadowHelper.prepareParentForShadow(this as ViewGroup)
					// Here adapter is the grid's property, set to the fragment's recording
					// adapter.
					adapter = this@GroupFragment.adapter
				}
				is RecyclerView -> {
					layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
					adapter = this@GroupFragment.adapter
					// The decoration reads its headers from the same adapter the list shows.
					addItemDecoration(StickyHeaderDecoration(this@GroupFragment.adapter))
				}
			}
		}

		view.findViewById<Button>(R.id.watch_button).setOnClickListener { showWatchDialog(group, it) }
		view.findViewById<Button>(R.id.button_pass).setOnClickListener { openRuleDialog(group, it) }
		view.findViewById<Button>(R.id.button_more).setOnClickListener { showOptionsDialog(group, view, it) }

		// Load the menu
		showGroupMenu(view)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The "group" argument is a key into the current server's groupMap. The group stays null
		// when there is no server or no matching entry, and the view setup, menu and onResume code
		// then return early.
		group = arguments?.getString("group")?.let { DvrDiscovery.server?.groups?.get(it) }
		shadowHelper = ShadowOverlayHelper.Builder()
				.needsOverlay(true)
				.needsRoundedCorner(true)
				.needsShadow(true)
				.build(activity)

		// When a recording's watched state changes, the topmost dialog is closed and a fresh modal
		// for that recording opens in the same manager.
		setFragmentResultListener("watched_recording_change") { _, bundle ->
			val recording = DvrDiscovery.server?.findRecording(bundle.getString("recording"))
			if (recording != null) {
				(parentFragmentManager.fragments.last() as? DialogFragment)?.let { dialog ->
					dialog.dismiss()
					StackedModal.createForRecording(recording, "group").show(dialog.parentFragmentManager, "dialog")
				}
			}
		}
	}

	private fun onGroupUpdated(event: GroupUpdated) {
		// Check if this group matches
		if (event.id != group?.ID) {
			return
		}

		// Posting defers the refresh to the view's message queue; nothing runs if the view is
		// already gone.
		view?.post {
			refreshGroup()
		}
	}

	private fun refreshGroup() {
		// After a failed image load, the badge stays hidden even if the group is favorited.
		if (!loadFailed) {
			view?.findViewById<TextView>(R.id.fav_badge)?.visibility = if (group?.Favorited != true) View.GONE else View.VISIBLE
		}
		adapter.loadRecordings()
		showGroupMenu(view)
	}

	private fun handleDpadKey(rootView: View, index: Int, view: View, keyCode: Int, event: KeyEvent): Boolean {
		// Only key-down events are handled; key-up events fall through as unhandled.
		if (event.action != KeyEvent.ACTION_DOWN) return false

		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// DOWN from any button moves focus to the selected season chip, returning false when
			// there is none.
			return rootView
					.findViewById<RecyclerView?>(R.id.group_seasons)
					?.children
					?.firstOrNull { it.isSelected }
					?.requestFocus(View.FOCUS_DOWN) ?: false
		} else if (index == 0 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			// LEFT on the first button and RIGHT on the last are consumed, so focus stays within
			// the button row.
			return true
		} else if (index == rootView.findViewById<LinearLayout>(R.id.linearLayout).childCount - 1 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			return true
		}

		return false
	}

	private fun showGroupMenu(view: View?) {
		if (view == null) return
		val group = group ?: return

		// Redraws the recording rows each time the menu is rebuilt.
		adapter.notifyDataSetChanged()

		with(view.findViewById<Button>(R.id.button_pass)) {
			// The rule button is hidden in kids-only mode, on phones, or when the group has no
			// rule.
			visibility = if (AppSettings.isKidsOnlyMode || group.findRule() == null || ChannelsApp.isPhoneOnly) View.GONE else View.VISIBLE
		}
		with(view.findViewById<Button>(R.id.button_more)) {
			visibility = if (AppSettings.isKidsOnlyMode || ChannelsApp.isPhoneOnly) View.GONE else View.VISIBLE
		}

		// The item ids hidden by setupToolbar depend on the unwatched count, on whether a rule
		// exists, and on the deletion policy.
		var menu = mutableListOf<Int>()
		// Example: with 0 unwatched, Watch Next and Mark Watched are hidden and Mark Unwatched
		// remains; with 3 unwatched, only Mark Unwatched is hidden.
		if (group.NumUnwatched == 0) {
			menu.add(R.id.group_watch_next)
			menu.add(R.id.group_mark_watched)
		} else {
			menu.add(R.id.group_mark_unwatched)
		}
		if (AppSettings.isKidsOnlyMode || group.findRule() == null) {
			menu.add(R.id.group_manage)
		}
		if (AppSettings.isKidsOnlyMode || AppSettings.deletionPolicy == "all") {
			menu.add(R.id.group_delete_all)
		}

		setupToolbar(group.Name, true, R.menu.group_menu, menuBlacklist = menu) { _, item ->
			when (item.itemId) {
				R.id.group_manage -> {
					// The rule is looked up again at tap time, and nothing happens if it has gone.
					val rule = group.findRule() ?: return@setupToolbar

					val transaction = fragmentManager!!.beginTransaction()
							.addToBackStack(null)
					StackedModal().withArguments("type" to "rule", "ruleID" to rule.ID)
							.show(transaction, "dialog")
				}

				R.id.group_upcoming_episodes -> {
					fragmentManager!!
							.beginTransaction()
							.addToBackStack("upcoming")
							.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
							.replace(R.id.content_frame, SearchAiringsFragment().withArguments("group" to SearchGroup(group.ID, group.Name, null, group.SeriesID, group.Image)))
							.commit()
				}

				R.id.group_watch_next -> {
					// Play the last unwatched recording in the list
					adapter.recordings.lastOrNull { ! it.watched }?.let { model ->
						RecordingHelpers.playRecording(this, model)
					}
				}
				// Both watch actions go through the server with the whole group.
				R.id.group_mark_watched -> DvrDiscovery.server!!.setGroupWatched(group, true)
				R.id.group_mark_unwatched -> DvrDiscovery.server!!.setGroupWatched(group, false)
				R.id.group_delete_all -> {
					// Confirmation step: Cancel is preselected, and only choice 0 trashes. With 3
					// files, the title reads "Trash All 3 Items".
					showSingleChoiceDialog(
							view.context,
							if (group.FileID.size == 1) "Trash 1 Item" else "Trash All ${group.FileID.size} Items",
							"Are you sure you want to put all of the items of ${group.Name} in the trash?",
							arrayOf("Trash All", "Cancel"),
							destructiveIndex = 0,
							preselectIndex = 1
					) { which, _ ->
						if (which == 0) {
							DvrDiscovery.server!!.deleteGroup(group)
						}
					}
				}
			}
		}
	}

	private fun showWatchDialog(group: Group, clickedView: View) {
		val context = requireContext()
		// Choice 1 (Shuffle) starts shuffled playback; any other choice plays in order.
		showSingleChoiceDialog(
				context,
				"Watch",
				"How do you want to watch?",
				arrayOf("Watch Next", "Shuffle")
		) { which, _ ->
			RecordingHelpers.startGroupPlayback(this, group, shuffle = which == 1)
		}
	}

	private fun openRuleDialog(group: Group, clickedView: View) {
		// Opens the same rule modal as the toolbar's manage item; without a rule, the tap does
		// nothing.
		val rule = group.findRule() ?: return

		val transaction = fragmentManager!!.beginTransaction()
				.addToBackStack(null)
		StackedModal().withArguments("type" to "rule", "ruleID" to rule.ID)
				.show(transaction, "dialog")
	}

	private fun showOptionsDialog(group: Group, view: View, clickedView: View) {
		// The labels flip with the group's state, and the callback below dispatches on the label
		// text.
		val watchLabel = if (group.NumUnwatched > 0) "Mark All Watched" else "Mark All Unwatched"
		val favoriteLabel = if (group.Favorited) "Remove from Favorites" else "Add to Favorites"
		val optionsLabel = if (group.isSportsEvent()) "Event Options" else "Show Options"
		val options = listOf(watchLabel, favoriteLabel, "Adjust Visibility", optionsLabel, "Upcoming Episodes").toMutableList()
		// Trash is placed first only for groups that AppSettings allows.
		if (AppSettings.isGroupAllowed(group)) {
			options.add(0, "Trash All Items")
		}

		// With no files, both the watch label and the trash option are removed, so the
		// destructiveIndex and preselectIndex lookups can be -1.
		if (group.FileID.size == 0) {
			options.remove(watchLabel)
			options.remove("Trash All Items")
		}
		// The callback matches on option text, so every label must stay identical to its branch
		// below.
		showSingleChoiceDialog(
				view.context,
				group.Name,
				null,
				options.toTypedArray(),
				destructiveIndex = options.indexOf("Trash All Items"),
				preselectIndex = options.indexOf(watchLabel)
		) { which, option ->
			when (option) {
				"Add to Favorites" -> DvrDiscovery.server!!.setGroupFavorite(group, true)
				"Remove from Favorites" -> DvrDiscovery.server!!.setGroupFavorite(group, false)
				"Mark All Watched" -> DvrDiscovery.server!!.setGroupWatched(group, true)
				"Mark All Unwatched" -> DvrDiscovery.server!!.setGroupWatched(group, false)
				"Trash All Items" -> {
					showSingleChoiceDialog(
							view.context,
							if (group.FileID.size == 1) "Trash 1 Item" else "Trash All ${group.FileID.size} Items",
							"Are you sure you want to put all of the items of ${group.Name} in the trash?",
							arrayOf("Trash All", "Cancel"),
							destructiveIndex = 0,
							preselectIndex = 1
					) { which, _ ->
						if (which == 0) {
							DvrDiscovery.server!!.deleteGroup(group)
						}
					}
				}
				// Matches the dynamic label ("Event Options" or "Show Options"), which differs
				// from every fixed string above.
				optionsLabel -> group.showOptions(view.context, optionsLabel)
				"Adjust Visibility" -> {
					// Preselects the current audience; any other mode defaults to Library.
					val defaultIndex = when (group.visibilityMode) {
						ChannelAudience.MAIN -> 0
						ChannelAudience.KIDS -> 1
						ChannelAudience.BOTH -> 2
						else -> 0
					}
					showSingleChoiceDialog(
							view.context,
							group.Name,
							"Where should this appear?",
							arrayOf("Library", "Kids", "Both", "Cancel"),
							selectedIndex = defaultIndex
					) { _, choice ->
						when (choice) {
							"Library" -> {
								// The visibility mode is set only when it actually changes; Cancel
								// matches no branch and does nothing.
								if (group.visibilityMode != ChannelAudience.MAIN) group.setVisibilityMode(ChannelAudience.MAIN)
							}
							"Kids" -> {
								if (group.visibilityMode != ChannelAudience.KIDS) group.setVisibilityMode(ChannelAudience.KIDS)
							}
							"Both" -> {
								if (group.visibilityMode != ChannelAudience.BOTH) group.setVisibilityMode(ChannelAudience.BOTH)
							}
						}
					}
				}
				"Upcoming Episodes" -> {
					// Same search screen as the toolbar item, but with a different back-stack name
					// and no custom animations.
					fragmentManager!!.beginTransaction()
							.addToBackStack("search_airings")
							.replace(R.id.content_frame, SearchAiringsFragment().withArguments("group" to SearchGroup(group.ID, group.Name, null, group.SeriesID, group.Image)))
							.commit()
				}
			}
		}
	}
}
