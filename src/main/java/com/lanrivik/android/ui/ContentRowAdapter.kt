/*
 * Feeds one horizontal row of library cells to a RecyclerView, where each item is a search group,
 * a group or a recording and, on TV, an overflowing row ends in a "More" cell. The item count and
 * stable ids come from maxCount and the TV check, and onBindViewHolder fills the same inflated
 * cell layout for every kind of item and wires its click and long-press handlers. Clicks replace
 * the host fragment's content frame with a detail fragment or open a modal. Long presses show
 * single-choice menus whose chosen label drives the action. On TV, focus changes animate the cell
 * and lift the row label, reading the tag set during binding.
 */
package com.lanrivik.android.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.dvr.SearchGroup
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.ChannelAudience
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.ItemType
import com.lanrivik.android.util.mockTime
import com.lanrivik.app.R
import org.jetbrains.anko.support.v4.withArguments

/**
 * maxCount of -1 means the row is unbounded, aspect is a ConstraintLayout dimension ratio applied
 * to every cell's image, row supplies the title and data source, and rowIndex is passed back to
 * the host fragment when focus moves.
 */
class ContentRowAdapter(
    collection: List<Any>,
    val fragment: ToolbarFragment,
    private val maxCount: Int = -1,
    val aspect: String = "2:3",
    val row: ContentRow? = null,
    private val rowIndex: Int = -1
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A single holder type serves every cell; bind looks child views up by id each time rather
     * than caching them.
     */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Replacing this list does not notify the RecyclerView by itself, so callers must trigger the
     * refresh.
     */
    var items: List<Any> = collection

    init {
        // Stable ids let the RecyclerView keep focus and animations on the same cell across data
        // changes, which depends on getItemId returning the same id for the same item.
        setHasStableIds(true)
    }

    /**
     * Only TV rows are truncated, and only when there are more items than maxCount; on phones and
     * tablets this is always false, so no "More" cell appears there.
     */
    private val isLimited: Boolean
        get() = if (!ChannelsApp.isTv()) false else items.size > maxCount

    /**
     * Reports the focused position in this row so the host can restore it; hosts other than
     * EnhancedLibraryFragment ignore the call.
     */
    fun setFocusedIndex(index: Int) {
        (fragment as? EnhancedLibraryFragment)?.setIndexForRow(rowIndex, index)
    }

    /**
     * With maxCount 10 on TV, 30 items give 10 cells, the tenth being "More", so only 9 items
     * show; 8 items give 8 cells. Off TV, 30 items give min(30, 10) = 10 cells with no "More"
     * cell.
     */
    override fun getItemCount() =
        if (maxCount == -1) items.size
        else if (isLimited) maxCount
        else minOf(items.size, maxCount)

    /**
     * When maxCount is -1, position never equals maxCount - 1 (that is -2), so the "More" branch
     * cannot match even if isLimited is true.
     */
    override fun getItemId(position: Int): Long {
        return if (isLimited && position == maxCount - 1) {
            // The "More" cell gets a fixed id, since it has no backing item.
            return "More".hashCode().toLong()
        } else {
            // Ids come from the group name or recording id, so a cell keeps its id when the
            // list is reordered.
            when (val item = items[position]) {
                is Group -> item.Name.hashCode().toLong()
                is SearchGroup -> item.Name.hashCode().toLong()
                is Recording -> item.recordingId.hashCode().toLong()
                else -> "Unknown".hashCode().toLong()
            }
        }
    }

    /**
     * Each branch resets the badge, progress bar, title and image, because a recycled cell still
     * shows whatever the previous item left there.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Marks the leading cells of the row; focusing one of them lifts the row label
        holder.itemView.tag = when (row?.title) {
            "Favorites", "Top Rated", "Up Next" -> position == 0
            else -> position in 0..1
        }

        // Cells are recycled, so an earlier item's long-press menu is cleared; the item branches
        // below set it again where the item has one.
        holder.itemView.setOnLongClickListener(null)

        // This test must stay the same as in getItemId, so the cell bound as "More" is also the
        // one given the "More" id.
        if (isLimited && position == maxCount - 1) {
            // The last cell links to the full list
            holder.itemView.apply {
                findViewById<View>(ResourceIds.badge).visibility = View.GONE
                findViewById<View>(ResourceIds.progress_bar).visibility = View.GONE
                findViewById<TextView>(ResourceIds.content_item_title).text = "More"
                findViewById<ImageView>(ResourceIds.item_image).setImageDrawable(null)
                // The text is one glyph, shown in place of an image on the last cell only.
                findViewById<AppCompatTextView>(ResourceIds.item_more).apply {
                    text = "\uF105"
                    visibility = View.VISIBLE
                }
                setOnClickListener { onMoreClick(it) }
            }
        } else {
            // Every real item hides the "More" glyph, which a recycled "More" cell would otherwise
            // keep visible.
            holder.itemView.findViewById<AppCompatTextView>(ResourceIds.item_more).visibility = View.GONE

            when (val item = items[position]) {
                is SearchGroup -> {
                    holder.itemView.apply {
                        findViewById<View>(ResourceIds.badge).visibility = View.GONE
                        findViewById<View>(ResourceIds.progress_bar).visibility = View.GONE
                        findViewById<TextView>(ResourceIds.content_item_title).text = item.Name
                        // The "2:3" aspect picks the poster-shaped placeholder and error images,
                        // and any other aspect picks the guide-shaped ones; only this branch also
                        // sets a fallback image.
                        ImageLoader.with(context)
                            .load(item.Image)
                            .placeholder(
                                if (aspect == "2:3") R.drawable.poster_image_placeholder
                                else R.drawable.guide_image_placeholder
                            )
                            .error(
                                if (aspect == "2:3") R.drawable.colored_placeholder_poster
                                else R.drawable.colored_placeholder
                            )
                            .fallback(
                                if (aspect == "2:3") R.drawable.colored_placeholder_poster
                                else R.drawable.colored_placeholder
                            )
                            .into(findViewById<ImageView>(ResourceIds.item_image))
                        setOnClickListener { onSearchGroupClick(it, item) }
                    }
                }
                is Group -> {
                    holder.itemView.apply {
                        // The badge is hidden at zero or below, so a group with 0 unwatched shows
                        // nothing and one with 3 shows "3".
                        findViewById<androidx.constraintlayout.widget.Group>(ResourceIds.badge).visibility =
                            if (item.NumUnwatched <= 0) View.GONE else View.VISIBLE
                        findViewById<TextView>(ResourceIds.tv_unwatched).text = item.NumUnwatched.toString()
                        findViewById<View>(ResourceIds.progress_bar).visibility = View.GONE
                        findViewById<TextView>(ResourceIds.content_item_title).text = item.Name

                        ImageLoader.with(context)
                            .load(item.Image)
                            .placeholder(
                                if (aspect == "2:3") R.drawable.poster_image_placeholder
                                else R.drawable.guide_image_placeholder
                            )
                            .error(
                                if (aspect == "2:3") R.drawable.colored_placeholder_poster
                                else R.drawable.colored_placeholder
                            )
                            .into(findViewById<ImageView>(ResourceIds.item_image))

                        setOnClickListener { onGroupClick(it, item) }
                         // The long-press menu is offered only on TV and outside kids-only mode;
                         // elsewhere the listener stays cleared.
                         if (ChannelsApp.isTv() && !AppSettings.isKidsOnlyMode) {
                              setOnLongClickListener { onGroupLongClick(item, it) }
                         }
                    }
                }
                is Recording -> {
                    holder.itemView.apply {
                        // The title is given to accessibility services as well, since a cell's
                        // visible title can be transparent on TV.
                        contentDescription = item.airing.title
                        findViewById<androidx.constraintlayout.widget.Group>(ResourceIds.badge).visibility = View.GONE
                        findViewById<ProgressBar>(ResourceIds.progress_bar).apply {
                            visibility = View.VISIBLE
                            // A recording whose airing is scheduled on a channel shows its airing
                            // progress with the recording drawable; any other shows how far it has
                            // been played back.
                            progress =
                                if (item.airing.isScheduledOnChannel) item.airing.progressPercent
                                else item.playbackPercent
                            progressDrawable = resources.getDrawable(
                                if (item.airing.isScheduledOnChannel) R.drawable.progress_bar_recording_transparent
                                else R.drawable.progress_bar_transparent
                            )
                        }
                        // Movies are titled by the airing title; other recordings use the episode
                        // display title.
                        findViewById<TextView>(ResourceIds.content_item_title).text =
                            if (item.isMovie) {
                                item.airing.title
                            } else {
                                item.airing.displayEpisodeTitle
                            }

                        ImageLoader.with(context)
                            .load(item.airing.fullImageURL)
                            .placeholder(
                                if (aspect == "2:3") R.drawable.poster_image_placeholder
                                else R.drawable.guide_image_placeholder
                            )
                            .error(
                                if (aspect == "2:3") R.drawable.colored_placeholder_poster
                                else R.drawable.colored_placeholder
                            )
                            .into(findViewById<ImageView>(ResourceIds.item_image))

                        setOnClickListener { onRecordingClick(item, it) }
                         // As for groups, the recording menu is only attached on TV and outside
                         // kids-only mode.
                         if (ChannelsApp.isTv() && !AppSettings.isKidsOnlyMode) {
                              setOnLongClickListener { onRecordingLongClick(item, it) }
                         }
                    }
                }
            }
        }
    }

    /**
     * The soft keyboard is hidden first, then the search results open with the whole search group
     * passed as the "group" argument, not an id.
     */
    private fun onSearchGroupClick(view: View, item: Any) {
        val imm = fragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(fragment.activity?.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        fragment.parentFragmentManager.beginTransaction()
            .also { transaction ->
                if (ChannelsApp.isTv()) {
                    // On TV the sidebar is hidden as part of the transaction; other devices use
                    // the sidebar transition instead.
                    transaction.hideSideBar(fragment.parentFragmentManager)
                    transaction.setTransition(4097)
                } else { transaction.applySideBarTransition() }
                transaction.replace(
                    R.id.content_frame,
                    SearchAiringsFragment().withArguments("group" to item)
                )
                transaction.addToBackStack("search_group")
                transaction.commit()
            }
    }

    /**
     * The local items list shadows the adapter's items property inside this method.
     */
    private fun onGroupLongClick(item: Group, view: View): Boolean {
        val items = mutableListOf(
            "Shuffle",
            "Mark All Watched",
            if (item.Favorited) "Remove from Favorites" else "Add to Favorites",
            "Adjust Visibility",
            "Show Options",
        )
        // "Trash all Items" is inserted at index 0 only when allowed, which is why
        // destructiveIndex is 0 exactly when the list contains it.
        if(!AppSettings.isKidsOnlyMode && AppSettings.isGroupAllowed(item)) {
            items.add(0, "Trash all Items")
        }
        // The callback receives the chosen label, not its position, so each branch matches the
        // menu text exactly and reordering the menu needs no change here.
        DialogHelper.showSingleChoiceDialog(
            context = view.context,
            title = item.Name,
            subtitle = null,
            options = items.toTypedArray(),
            destructiveIndex = if (items.contains("Trash all Items")) 0 else -1,
        ) { _, which ->
            when (which) {
                "Trash all Items" -> DvrDiscovery.server!!.deleteGroup(item)
                "Mark All Watched" -> {
                    // File ids with no matching recording on the server are skipped, as is the
                    // whole step when there is no server.
                    item.FileID.mapNotNull { DvrDiscovery.server?.findRecording(it) }.forEach { r ->
                        r.markWatched(true)
                    }
                }
                "Add to Favorites" -> DvrDiscovery.server!!.setGroupFavorite(item, true)
                "Remove from Favorites" -> DvrDiscovery.server!!.setGroupFavorite(item, false)
                "Adjust Visibility" -> {
                    val audience = item.visibilityMode
                    // Preselects the current audience: KIDS gives 1, BOTH gives 2, and any other
                    // value, MAIN included, gives 0 ("Library").
                    val selectedIndex = when (audience) {
                        ChannelAudience.KIDS -> 1
                        ChannelAudience.BOTH -> 2
                        else -> 0
                    }
                    // "Cancel" matches no branch, so it closes the dialog without change; a mode
                    // is written only when it differs from the current one.
                    DialogHelper.showSingleChoiceDialog(
                        context = view.context,
                        title = item.Name,
                        subtitle = "Where should this appear?",
                        options = arrayOf("Library", "Kids", "Both", "Cancel"),
                        selectedIndex = selectedIndex
                    ) { _, label ->
                        when (label) {
                            "Library" -> if (item.visibilityMode != ChannelAudience.MAIN) item.setVisibilityMode(ChannelAudience.MAIN)
                            "Kids" -> if (item.visibilityMode != ChannelAudience.KIDS) item.setVisibilityMode(ChannelAudience.KIDS)
                            "Both" -> if (item.visibilityMode != ChannelAudience.BOTH) item.setVisibilityMode(ChannelAudience.BOTH)
                        }
                    }
                }
                "Shuffle" -> {
                    item.play(fragment.requireContext(), shuffle = true)
                }
                "Show Options" -> {
                    item.showOptions(view.context, "Show Options")
                }
            }
        }

        // Returning true consumes the long press, so a click is not also delivered.
        return true
    }

    /**
     * Unlike the search group, only the group's ID is passed to GroupFragment, under the fragment
     * tag and back stack name "group".
     */
    private fun onGroupClick(view: View, item: Any) {
        fragment.parentFragmentManager.beginTransaction()
            .also { transaction ->
                if (ChannelsApp.isTv()) {
                    transaction.hideSideBar(fragment.parentFragmentManager)
                    transaction.setTransition(4097)
                } else { transaction.applySideBarTransition() }
                transaction.replace(
                    R.id.content_frame,
                    GroupFragment().withArguments("group" to (item as Group).ID),
                    "group"
                )
                transaction.addToBackStack("group")
                transaction.commit()
            }
    }

    private fun onRecordingLongClick(initialItem: Any, view: View): Boolean {
        var item = initialItem as Recording

        // For a watched episode that may be trashed the menu is Trash, Mark Unwatched, Mark
        // Previous as Watched, Explore Show; for an unfavorited movie that may not be trashed it
        // is Mark Watched, Add to Favorites, Adjust Visibility.
        val items = mutableListOf(
            if (item.watched) "Mark Unwatched" else "Mark Watched",
        )
        if(!AppSettings.isKidsOnlyMode && AppSettings.isRecordingAllowed(item)) {
            items.add(0, "Trash")
        }
        if (!item.isMovie) {
            items += "Mark Previous as Watched"
            items += "Explore Show"
        } else {
            items += if (item.favorited) "Remove from Favorites" else "Add to Favorites"
            items += "Adjust Visibility"
        }
        DialogHelper.showSingleChoiceDialog(
            context = view.context,
            title = item.airing.title,
            subtitle = null,
            options = items.toTypedArray(),
            destructiveIndex = if (items.contains("Trash")) 0 else -1,
        ) { _, which ->
            when (which) {
                "Explore Show" -> {
                    // Opens the show's group page by the recording's groupId, the same way a group
                    // cell click does.
                    fragment.parentFragmentManager.beginTransaction()
                        .also { transaction ->
                            if (ChannelsApp.isTv()) {
                                transaction.hideSideBar(fragment.parentFragmentManager)
                                transaction.setTransition(4097)
                            } else { transaction.applySideBarTransition() }
                            transaction.replace(
                                R.id.content_frame,
                                GroupFragment().withArguments("group" to item.groupId),
                                "group"
                            )
                            transaction.addToBackStack("group")
                            transaction.commit()
                        }
                }
                "Trash" -> {
                    item.deleteRecording()
                }

                "Mark Unwatched" -> item.markWatched(false)
                "Mark Watched" -> item.markWatched(true)
                "Add to Favorites" -> item.setFavorited(true)
                "Remove from Favorites" -> item.setFavorited(false)
                "Adjust Visibility" -> {
                    // Same audience mapping and dialog as for groups, applied to this recording.
                    val audience = item.visibilityMode
                    val selectedIndex = when (audience) {
                        ChannelAudience.KIDS -> 1
                        ChannelAudience.BOTH -> 2
                        else -> 0
                    }
                    DialogHelper.showSingleChoiceDialog(
                        context = view.context,
                        title = item.airing.title,
                        subtitle = "Where should this appear?",
                        options = arrayOf("Library", "Kids", "Both", "Cancel"),
                        selectedIndex = selectedIndex
                    ) { _, label ->
                        when (label) {
                            "Library" -> if (item.visibilityMode != ChannelAudience.MAIN) item.setVisibilityMode(ChannelAudience.MAIN)
                            "Kids" -> if (item.visibilityMode != ChannelAudience.KIDS) item.setVisibilityMode(ChannelAudience.KIDS)
                            "Both" -> if (item.visibilityMode != ChannelAudience.BOTH) item.setVisibilityMode(ChannelAudience.BOTH)
                        }
                    }
                }
                "Mark Previous as Watched" -> {
                    // Stops quietly when there is no server, the show's group is not loaded, or it
                    // has no file ids.
                    val server = DvrDiscovery.server ?: return@showSingleChoiceDialog
                    val group = server.groups?.get(item.groupId) ?: return@showSingleChoiceDialog
                    val allIds = group.FileID ?: return@showSingleChoiceDialog
                    allIds.mapNotNull { DvrDiscovery.server?.findRecording(it) }
                        .filter { it.airing.time < item.airing.time || it.airing.endTime <= item.airing.endTime }
                        .forEach { it.markWatched(true) }
                }

            }
        }

        return true
    }

    /**
     * Movies on TV open a full movie page; every other recording opens as a stacked modal over the
     * current screen.
     */
    private fun onRecordingClick(initialitem: Any, view: View) {
        fragment.also {
            val item = initialitem as Recording
            if (item.isMovie && ChannelsApp.isTv()) {
                it.parentFragmentManager.beginTransaction()
                    .also { transaction ->
                        transaction.hideSideBar(fragment.parentFragmentManager)
                        transaction.setTransition(4097)
                        transaction.replace(
                            R.id.content_frame,
                            MovieFragment().withArguments("recording" to if (mockTime) "13444" else item.recordingId),
                            "movie"
                        )
                        transaction.addToBackStack("movie")
                        transaction.commit()
                    }
            } else {
                val transaction = it.parentFragmentManager.beginTransaction()
                // When the modal closes, a LibraryFragment host reloads its library, so changes
                // made in the modal show in the rows; other hosts are left as they are.
                StackedModal.createForRecording(item).also { modal ->
                    modal.setDismissCallback {
                        // This local fragment shadows the adapter's fragment property inside the
                        // callback.
                        val fragment = fragment as? LibraryFragment
                        if (fragment != null) fragment.loadLibrary()
                    }
                }
                    .show(transaction, "recording_modal")
            }
        }
    }

    /**
     * The sidebar is hidden without a TV check, since the "More" cell only exists when isLimited,
     * which needs TV.
     */
    private fun onMoreClick(view: View) {
        val transaction = fragment.parentFragmentManager.beginTransaction()
        transaction.setTransition(4097)
        transaction.hideSideBar(fragment.parentFragmentManager)
        // The icon is the movies icon only when the row's data source is of MOVIE type; any other
        // type, or a missing row, gives the TV shows icon.
        transaction.replace(
            R.id.content_frame, MoreListFragment(
                row?.dataSource?.itemType.let { if(it == ItemType.MOVIE) MediaCategory.MOVIES.icon else MediaCategory.TV_SHOWS.icon },
                row?.title
            ).apply {
                // The full list is browsed from the same data source as this row, with filtering
                // turned off.
                browseState = row?.dataSource
                filterable = false
            }
        )
        transaction.addToBackStack("more")
        transaction.commit()
    }

    /**
     * The caller passes the cell as both view and focusedView. Focused, a cell grows to 1.15 scale
     * with elevation 10 and a visible title; unfocused, it returns to 1.0 and elevation 1 with its
     * title transparent, so titles only show on the focused TV cell.
     */
    private fun applyFocusScale(view: View, focusedView: View, hasFocus: Boolean) {
        val alpha = if (hasFocus) 1f else 0f
        val scale = if (hasFocus) 1.15f else 1.0f
        val elevation = if (hasFocus) 10f else 1f
        // Only a leading cell, tagged true in bind, lifts the row label by 20 pixels; losing focus
        // always sets it back to 0.
        val translateY = if (hasFocus) (if (focusedView.tag == true) -20f else 0f) else 0f
        // Label of the row that holds this cell, if any
        val rowLabel = (focusedView.parent?.parent as? ViewGroup)?.findViewById<TextView>(ResourceIds.row_label)

        // The row label's animator is added only when a label was found two levels up, cell to
        // list to row.
        val animator = mutableListOf<android.animation.Animator>(
            ObjectAnimator.ofFloat(view, "scaleX", scale),
            ObjectAnimator.ofFloat(view, "scaleY", scale),
            ObjectAnimator.ofFloat(view, "elevation", elevation),
            ObjectAnimator.ofFloat(view.findViewById<View>(ResourceIds.content_item_title), "alpha", alpha)
        ).apply {
            if (rowLabel != null) add(ObjectAnimator.ofFloat(rowLabel, "translationY", translateY))
        }

        AnimatorSet().apply {
            playTogether(animator)
            // All properties animate together over 150 ms.
            duration = 150
            addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {}
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // The title's selected state changes only after the animation ends, once the
                    // title's alpha has settled.
                    view.findViewById<View>(ResourceIds.content_item_title).isSelected = hasFocus
                }
                override fun onAnimationCancel(animation: android.animation.Animator) {}
                override fun onAnimationRepeat(animation: android.animation.Animator) {}
            })
            start()
        }
    }

    /**
     * The aspect is fixed per adapter, so it is applied once at inflation rather than on every
     * bind, giving every cell in the row the same shape, such as a 2:3 poster.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.content_item_cell, parent, false).apply {
                // The focus animation is attached only on TV, where cells are moved between with a
                // remote.
                if (ChannelsApp.isTv()) setOnFocusChangeListener { view, hasFocus -> applyFocusScale(this, view, hasFocus) }
                findViewById<ImageView>(ResourceIds.item_image).let { image ->
                    image.layoutParams = (image.layoutParams as ConstraintLayout.LayoutParams).apply { dimensionRatio = aspect }
                }
                findViewById<AppCompatTextView>(ResourceIds.item_more).let { more ->
                    more.layoutParams = (more.layoutParams as ConstraintLayout.LayoutParams).apply { dimensionRatio = aspect }
                }
            }
        )
    }
}
