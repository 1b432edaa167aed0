/*
 * Adapts the player's quick guide channel list to a RecyclerView, with two presentations. On TV it
 * builds focusable image cards wrapped in a focus shadow, and focusing a card binds its entry into
 * the favorites fragment. Elsewhere it inflates mini guide rows that show the current airing, the
 * channel and what is up next, or one recording row when a recording on a hidden channel is
 * playing. Entries come from GuideProvider through the active filter. A playing entry missing from
 * that list is pinned at position 0, so every other adapter position is the list index plus one.
 */
package com.lanrivik.android

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ShadowOverlayContainer
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.target.Target
import com.lanrivik.android.dvr.GuideEntry
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.logEvent
import com.lanrivik.android.util.withFocusShadow
import com.lanrivik.app.R

/**
 * On TV the fragment must be non-null, because onCreateViewHolder dereferences it with !! to build
 * the cards and their shadows.
 */
class QuickGuideAdapter(
    private val playerActivity: PlayerActivity,
    private val fragment: FavoritesGuideFragment? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Filtered guide entries. reloadEntries replaces the whole list, and positions map onto it
     * through entryAt.
     */
    var entries = listOf<GuideEntry>()
        private set
    /**
     * The player's current entry when it is missing from entries, shown at position 0. It keeps
     * its previous value when the current entry is null or is already in entries.
     */
    var pinnedEntry: GuideEntry? = null
        private set

    val activity: PlayerActivity
        get() = playerActivity

    init {
        // Stable ids must be enabled before the adapter is attached. getItemId supplies them from
        // the channel.
        setHasStableIds(true)
        // Entries are loaded before the pin is worked out, because the pin depends on whether the
        // current entry is in entries.
        reloadEntries()
        updatePinnedEntry()
    }

    private fun updatePinnedEntry() {
        // For example, if channel 7 is playing but the filter drops it, channel 7's entry becomes
        // the pin. If channel 7 is in entries, nothing changes.
        playerActivity.currentGuideEntry?.takeIf { e -> e !in entries}?.let {
            pinnedEntry = it
        }
    }

    /**
     * Maps an adapter position to an entry, allowing for the pin. With pin P and entries [A, B],
     * position 0 gives P and position 2 gives B.
     */
    private fun entryAt(position: Int): GuideEntry {
        pinnedEntry.let {
            if (it == null) {
                return entries[position]
            } else if (position == 0) {
                return it
            } else {
                return entries[position - 1]
            }
        }
    }

    override fun getItemCount(): Int {
        // With pin P and entries [A, B], the count is 3. Without a pin it is 2.
        val numEntries = entries.size + if (pinnedEntry == null) 0 else 1
        // A recording row replaces the whole list, whatever the entry count.
        return if (showRecording) 1 else numEntries
    }

    // Off TV, a recording on a hidden channel is shown as a single row. TV's channel cards have
    // no recording card.
    private val showRecording: Boolean
        get() = !ChannelsApp.isTv && playerActivity.currentRecording != null && !playerActivity.isCurrentChannelVisible

    // The recording row is its own view type, so RecyclerView never rebinds a recording row's
    // holder as a guide entry row, or the other way round.
    override fun getItemViewType(position: Int): Int = if (showRecording) 1 else 0

    /**
     * The inverse of entryAt. With pin P and entries [A, B], B gives 2 and P gives 0. Without a
     * pin, an absent entry gives -1.
     */
    fun positionOf(guideEntry: GuideEntry): Int {
        return pinnedEntry.let {
            if (it == null) {
                return entries.indexOf(guideEntry)
            } else if (it == guideEntry) {
                return 0
            } else {
                return entries.indexOf(guideEntry) + 1
            }
        }
    }

    fun reloadEntries() {
        // Kids-only mode overrides both the saved quick guide filter and the player's filter with
        // the "Kids" collection.
        val filter =
            if (AppSettings.isKidsOnlyMode) "Kids" else GuideProvider.resolveCollection(
                AppSettings.quickGuideFilter,
                playerActivity.filter
            )
        entries = GuideProvider.getFilteredEntries(filter)
        // The list is replaced wholesale, so only a full data set change can describe it. The pin
        // is not recomputed here.
        notifyDataSetChanged()
    }

    fun refreshPinned() {
        // The previous pin decides between an insert notification and a change notification.
        val prevPinned = pinnedEntry
        updatePinnedEntry()
        // A new pin where there was none is inserted at position 0 and shifts every other entry
        // down. Replacing an existing pin only changes position 0.
        if (prevPinned != pinnedEntry) {
            if (prevPinned == null) {
                notifyItemInserted(0)
            } else {
                notifyItemRangeChanged(0, 1)
            }
        }
    }

    /**
     * Does nothing without a fragment or its view. findViewHolderForAdapterPosition returns null
     * for positions that are not laid out, so only visible cards reload images.
     */
    fun refreshVisibleCards() {
        val grid = fragment?.view?.findViewById<HorizontalGridView>(R.id.channels_grid) ?: return
        repeat(itemCount) { i ->
            val holder = grid.findViewHolderForAdapterPosition(i) as? ImageCardViewHolder
            if (holder != null) {
                holder.card.updateImages()
            }
        }
    }

    // Construction
    override fun getItemId(position: Int): Long {
        // With no pin and no entries, entryAt would go out of bounds, so the lone recording row
        // gets id 0.
        if (pinnedEntry == null && entries.isEmpty()) return 0 // Show recording
        // The id comes from the channel, not the position, so a row keeps its id when a new pin
        // shifts everything down by one.
        return entryAt(position).channel.hashCode().toLong()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ImageCardViewHolder) {
            // Clearing the card's image requests cancels pending loads, so a reused card cannot
            // receive the previous channel's image.
            holder.card.clearImages()
        }
        super.onViewRecycled(holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // On TV the view type is ignored, because TV never shows a recording row.
        val rh = if (ChannelsApp.isTv) {
            val card = ChannelImageCard(
                ContextThemeWrapper(parent.context, R.style.image_only_card),
                fragment!!
            )
            // The card is wrapped for a 1.15x focus shadow. This is why ImageCardViewHolder.card
            // has to unwrap ShadowOverlayContainer.
            ImageCardViewHolder(withFocusShadow(card, fragment.shadowHelper, scale = 1.15f))
        } else {
            // The row type comes from getItemViewType. Binding then dispatches on the holder's
            // class.
            if (viewType == 1) {
                RecordingViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.mini_guide_row, parent, false),
                    playerActivity
                )
            } else {
                GuideEntryViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.mini_guide_row, parent, false),
                    playerActivity
                )
            }
        }

        return rh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ImageCardViewHolder) {
            val entry = entryAt(position)
            // The listener captures the entry at bind time. After positions shift, the holder must
            // be rebound or a click plays the old entry.
            holder.card.setOnClickListener { v -> onCardClick(entry, v) }
            holder.card.guideEntry = entry
            holder.card.updateImages()
        } else if (holder is GuideEntryViewHolder) {
            val entry = entryAt(position)
            holder.bind(entry)
        } else if (holder is RecordingViewHolder) {
            holder.bindRecording(playerActivity.currentRecording)
        }
    }


    // Callbacks
    private fun onCardClick(entry: GuideEntry, v: View) {
        // Channels are compared by number. Picking the channel already playing hides the info menu
        // instead of restarting playback.
        val channelNumber = playerActivity.currentGuideEntry?.channel?.number
        if (channelNumber == entry.channel.number) {
            playerActivity.hideInfoMenu()
            return
        }

        logEvent("Play Channel", "Source" to "Quick Guide")
        playerActivity.playGuideEntry(entry, showInfoMenu = false)
    }

    // Row containing a recording
    class RecordingViewHolder(private val rowView: View, private val activity: PlayerActivity) :
        RecyclerView.ViewHolder(rowView) {

        /**
         * Every field is read null-safely, so a null recording blanks the texts and leaves the
         * placeholder image.
         */
        fun bindRecording(recording: Recording?) {
            val airing = recording?.airing
            rowView.findViewById<TextView>(R.id.title).text = airing?.title
            rowView.findViewById<TextView>(R.id.mini_guide_subtitle).apply {
                text = airing?.episodeTitleOrFallback
                isVisible = !airing?.episodeTitleOrFallback.isNullOrBlank()
            }
            rowView.findViewById<TextView>(R.id.mini_guide_season_episode).apply {
                text = airing?.seasonEpisodeString
                // Season and episode stay hidden on phone-only devices even when present.
                isVisible = !airing?.seasonEpisodeString.isNullOrBlank() && !ChannelsApp.isPhoneOnly
            }

            rowView.findViewById<TextView>(R.id.summary).text = airing?.getSummary()
            ImageLoader.with(activity)
                .load(airing?.fullImageURL)
                .placeholder(R.drawable.guide_image_placeholder)
                .override(Target.SIZE_ORIGINAL)
                .into(rowView.findViewById<ImageView>(R.id.image))

            // This row reuses the guide row layout, but a recording has no channel or next airing
            // to show, so those groups are hidden.
            rowView.findViewById<Group>(R.id.mini_guide_channel_area).visibility = View.GONE
            rowView.findViewById<Group>(R.id.mini_guide_up_next).visibility = View.GONE
        }
    }

    // Rows
    class GuideEntryViewHolder(private val rowView: View, val activity: PlayerActivity) :
        RecyclerView.ViewHolder(rowView) {
        fun bind(guideEntry: GuideEntry) {
            // The airing is looked up at the player's playback position, not the current time, so
            // a time-shifted stream shows what is on at that point. It may be null, which blanks
            // the texts.
            val airing = guideEntry.airingAt(activity.playbackPosition)

            rowView.findViewById<TextView>(R.id.title).text = airing?.title
            rowView.findViewById<TextView>(R.id.mini_guide_subtitle).apply {
                text = airing?.episodeTitleOrFallback
                isVisible = !airing?.episodeTitleOrFallback.isNullOrBlank()
            }
            rowView.findViewById<TextView>(R.id.mini_guide_season_episode).apply {
                text = airing?.seasonEpisodeString
                isVisible = !airing?.seasonEpisodeString.isNullOrBlank() && !ChannelsApp.isPhoneOnly
            }
            rowView.findViewById<TextView>(R.id.summary).text = airing?.getSummary()

            // The listener is set on every bind, so a recycled row plays its newly bound entry.
            rowView.setOnClickListener { v -> onRowClick(guideEntry, v) }

            // Channel
            rowView.findViewById<TextView>(R.id.channelNumber).text = guideEntry.channel.number
            ImageLoader.with(activity)
                .load(guideEntry.channel.imageUrlTrimmed)
                .override(Target.SIZE_ORIGINAL)
                .into(rowView.findViewById<ImageView>(R.id.channelIcon))

            ImageLoader.with(activity)
                .load(airing?.fullImageURL)
                .placeholder(R.drawable.guide_image_placeholder)
                .override(Target.SIZE_ORIGINAL)
                .into(rowView.findViewById<ImageView>(R.id.image))

            // Next up
            val nextUp = guideEntry.nextAiringAt(activity.playbackPosition)
            rowView.findViewById<Group>(R.id.mini_guide_up_next).apply {
                // Up next appears only on tablets and only when a next airing exists. Its texts
                // and image are still set while it is hidden.
                visibility = if (ChannelsApp.isTablet && nextUp != null) {
                    View.VISIBLE
                } else View.GONE

            }
            rowView.findViewById<TextView>(R.id.nextDescription).text =
                "${nextUp?.getUpNextLabel()}..."
            rowView.findViewById<TextView>(R.id.nextTitle).text = nextUp?.title
            ImageLoader.with(activity)
                .load(nextUp?.fullImageURL)
                .override(Target.SIZE_ORIGINAL)
                .into(rowView.findViewById<ImageView>(R.id.nextImage))
        }

        private fun onRowClick(guideEntry: GuideEntry, v: View) {
            activity.playGuideEntry(guideEntry)
        }
    }


    /**
     * A TV guide card that shows only an image. Focus, not clicking alone, drives the fragment's
     * detail area.
     */
    class ChannelImageCard(context: Context, val fragment: FavoritesGuideFragment) :
        FrameLayout(context) {

        var guideEntry: GuideEntry? = null

        init {
            LayoutInflater.from(context).inflate(R.layout.on_now_image_card, this)

            // Focusable for D-pad navigation but not in touch mode, so touching a card does not
            // take focus.
            isFocusable = true
            isFocusableInTouchMode = false

            findViewById<Group>(R.id.info_area).visibility = View.GONE

            findViewById<ImageView>(R.id.image).apply {
                // Reassigning the changed layout params makes the image request a new layout at
                // the fixed card size, in pixels.
                with(layoutParams) {
                    width = CARD_WIDTH
                    height = CARD_HEIGHT
                    layoutParams = this
                }
            }
        }

        fun clearImages() {
            // Cancels loads into both image views so a recycled card starts blank.
            ImageLoader.with(fragment).clear(findViewById<ImageView>(R.id.image))

            ImageLoader.with(fragment).clear(findViewById<ImageView>(R.id.main_image_logo))
        }

        /**
         * Chooses one of three looks: the current airing's image, the channel logo, or the channel
         * name as text. Each branch clears or hides the other views, because a reused card may
         * still hold the previous look.
         */
        fun updateImages() {
            val currentAiringImg = guideEntry?.currentAiring()?.fullImageURL
            if (currentAiringImg != null) {
                findViewById<AppCompatTextView>(R.id.main_image_text).visibility = View.GONE
                findViewById<ImageView>(R.id.main_image_logo).also { v ->
                    ImageLoader.with(fragment).clear(v)
                    v.visibility = View.GONE
                }
                // The load is sized to the card, so the decoded image matches the fixed image
                // view.
                ImageLoader.with(fragment).load(currentAiringImg)
                    .override(CARD_WIDTH, CARD_HEIGHT)
                    .into(findViewById<ImageView>(R.id.image))
            } else {
                val channelLogo = guideEntry?.channel?.imageUrlTrimmed
                findViewById<ImageView>(R.id.image).also { iv ->
                    if (channelLogo != null) {
                        ImageLoader.with(fragment).clear(iv)
                        // The main image is cleared so the logo is not drawn over the last airing
                        // image.
                        iv.setImageDrawable(null)
                        findViewById<AppCompatTextView>(R.id.main_image_text).visibility = View.GONE
                        findViewById<ImageView>(R.id.main_image_logo).visibility = View.VISIBLE
                        ImageLoader.with(fragment).load(channelLogo)
                            .into(findViewById<ImageView>(R.id.main_image_logo))
                    } else {
                        ImageLoader.with(fragment).clear(iv)
                        iv.setImageDrawable(null)
                        findViewById<ImageView>(R.id.main_image_logo).also { v ->
                            v.visibility = View.VISIBLE
                            ImageLoader.with(fragment).clear(v)
                            v.setImageDrawable(null)
                        }
                        findViewById<AppCompatTextView>(R.id.main_image_text).apply {
                            visibility = View.VISIBLE
                            // If the entry has no airing image and no logo, the channel name is
                            // the fallback text.
                            text = guideEntry?.channel?.name
                        }
                    }
                }
            }
        }

        override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
            // The selected state follows focus, so drawables that react to selection highlight the
            // focused card.
            isSelected = gainFocus
            if (gainFocus) {
                // Focusing a card shows its entry's details in the fragment. Losing focus leaves
                // them unchanged.
                guideEntry?.also { fragment.bindEntry(it) }
            }
        }

        companion object {
            /**
             * Pixel sizes shared by the layout params and the image load override.
             */
            private val CARD_WIDTH = 300
            private val CARD_HEIGHT = 225
        }
    }

    class ImageCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * On TV the item view is the shadow container from withFocusShadow, and the card sits
         * inside it. Without the wrapper the item view is the card itself.
         */
        val card: ChannelImageCard
            get() {
                return if (itemView is ShadowOverlayContainer) {
                    (itemView as ShadowOverlayContainer).wrappedView as ChannelImageCard
                } else {
                    itemView as ChannelImageCard
                }
            }
    }
}
