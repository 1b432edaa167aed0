/*
 * Feeds a RecyclerView of "on now" channel cards, one per entry in channelNumbers, looking each
 * number up in GuideProvider when a card is bound. updateEmptyState rebuilds that list from the
 * fragment's filter and switches the fragment's empty-state views; callers must then notify the
 * adapter. Each CardViewHolder fills its card in one of three layouts (program image, station
 * logo, or text only) and wires click, long-press, key and touch handlers. A per-holder RxBus
 * subscription for ProgramUpdate is made in bind and dropped on rebind and on detach. The wobble
 * callbacks are passed unchanged to every holder.
 */
package com.lanrivik.android.ui

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.ShadowOverlayContainer
import com.lanrivik.android.ChannelFlag
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.R
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.GuideEntry
import com.lanrivik.android.dvr.ProgramUpdate
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.isMenuKey
import com.lanrivik.android.util.isPlayKey
import com.lanrivik.android.util.logEvent
import com.lanrivik.android.util.DialogHelper.showSingleChoiceDialog
import com.lanrivik.android.util.withFocusShadow
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus
import org.jetbrains.anko.dip

/**
 * The adapter keeps no wobble state of its own; wobble switches rearrange mode on or off and
 * isWobbling reports it, both handed to each holder.
 */
class GuideAdapter(val fragment: OnNowFragment, private val wobble: (Boolean) -> Unit, private val isWobbling: () -> Boolean) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * Position i shows channelNumbers[i], in the order GuideProvider.getFilteredEntries returned
     * them; the list starts empty, so the count is zero until updateEmptyState runs.
     */
    var channelNumbers = listOf<String>()

    override fun getItemCount() = channelNumbers.size

    /**
     * When GuideProvider has no entry for the number, bind is skipped and the holder's views are
     * left as they were.
     */
    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, i: Int) {
        (holder as? CardViewHolder)?.bind(GuideProvider.getEntry(channelNumbers[i]) ?: return)
    }

    /**
     * The view type i is ignored, so every position gets the same card layout; withFocusShadow may
     * wrap the card, which is why the holder unwraps its view before use.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return CardViewHolder(withFocusShadow(OnNowImageCard(parent.context), fragment.shadowHelper),
                fragment, wobble, isWobbling)
    }

    /**
     * Cards that scroll into view while rearrange mode is on start wobbling here; when isWobbling
     * returns false nothing is changed.
     */
    override fun onViewAttachedToWindow(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        (holder as? CardViewHolder)?.refreshWobble()
    }

    override fun onViewDetachedFromWindow(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {
        // Drop the bus subscriptions registered for this holder
        (holder as? CardViewHolder)?.let { RxBus.unregister(it) }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * This replaces channelNumbers without notifying the adapter. The callers follow it with a
     * notify call (notifyDataSetChanged where the list can shrink).
     */
    fun updateEmptyState() {
        // Only the channel number of each filtered entry is kept; bind looks the entry up again by
        // that number.
        channelNumbers = GuideProvider.getFilteredEntries(fragment.filter).map { it.channel.number }
        if (channelNumbers.isEmpty()) {
            fragment.view?.findViewById<View>(R.id.empty)?.visibility = View.VISIBLE
            // The branches are tested in order, so device problems win over the filter: with no
            // devices the message is "No HDHomeRun Detected" even under Favorites. An empty device
            // map never reaches the all() check, where it would count as all disabled.
            val (title, subtitle, showButton) = when {
                HdhrDiscovery.devices.isEmpty() -> Triple("No HDHomeRun Detected", "Check the Settings tab to add your HDHomeRun.", true)
                HdhrDiscovery.devices.values.all { it.getDisabled() } -> Triple("No HDHomeRun Enabled", "Visit the Settings tab to enable one or more HDHomeRun.", true)
                fragment.filter == "All" -> Triple("No Channels", "Scan for channels on the Settings tab.", true)
                fragment.filter == "Favorites" -> Triple("No Favorite Channels", "Mark some channels as favorites by click them on the Settings tab.", false)
                else -> Triple("No ${fragment.filter}", "No channels are currently playing anything in this category. Try another one.", false)
            }
            // INVISIBLE hides the switch but keeps its layout space; it is shown only for the
            // Favorites and category messages.
            fragment.view?.findViewById<MySwitchMultiButton>(R.id.kidsSwitch2)?.visibility = if (showButton) View.INVISIBLE else View.VISIBLE
            if (ChannelsApp.isTv) fragment.view?.findViewById<View>(R.id.empty)?.apply {
                // Extra right padding while the switch button is hidden
                val pad = fragment.requireActivity().dip(28)
                // dip converts dp to pixels by screen density; at density 2 the left pad is 56 px
                // and the right pad is 484 px when showButton is true, or 0 otherwise.
                setPadding(pad, 0, if (showButton) fragment.requireActivity().dip(242) else 0, 0)
            }
            fragment.view?.findViewById<TextView>(R.id.title)?.text = title
            fragment.view?.findViewById<TextView>(R.id.subtitle)?.text = subtitle
        } else {
            // With channels to show, the empty view is removed from layout and the switch is
            // always visible.
            fragment.view?.findViewById<View>(R.id.empty)?.visibility = View.GONE
            fragment.view?.findViewById<MySwitchMultiButton>(R.id.kidsSwitch2)?.visibility = View.VISIBLE
        }
    }

    /**
     * Holders are recycled, so bind sets the text, image, visibility and listener of every view on
     * each call rather than relying on defaults from an earlier binding.
     */
    class CardViewHolder(val view: View, val fragment: OnNowFragment, val wobble: (Boolean) -> Unit, private val isWobbling: () -> Boolean) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        /**
         * Created while the adapter builds holders on the UI thread, so the delayed play action
         * posted here runs on that thread.
         */
        private val handler = Handler()

        fun bind(guideEntry: GuideEntry) {
            // withFocusShadow may wrap the card in a ShadowOverlayContainer, so unwrap it to reach
            // the OnNowImageCard.
            val card = if (view is ShadowOverlayContainer) view.wrappedView as OnNowImageCard else view as OnNowImageCard
            // The airing is read once at bind time for the colors, text and update filter; the
            // click and menu handlers call currentAiring() again when they run and may see a later
            // airing.
            val airing = guideEntry.currentAiring()

            card.guideEntry = guideEntry
            card.airing = airing
            card.updateColors()

            // Tie the subscription to this holder
            RxBus.unregister(this)
            // Since the old registration was dropped just above, a rebound holder keeps exactly
            // one subscription, matching only the airing bound now; card.post moves the color
            // refresh onto the card's UI thread.
            RxBus.bus.ofType(ProgramUpdate::class.java)
                    .subscribe { if (it.programId == airing?.programID) card.post { card.updateColors() } }
                    .let { it.registerInBus(this) }

            // Airing with a program image ==============================
            if (airing?.fullImageURL != null) {
                card.findViewById<TextView>(R.id.program_name)?.text = airing.secondaryTitle
                card.findViewById<android.widget.TextView>(R.id.main_image_text).visibility = View.GONE
                // Clearing cancels any pending load into the logo view, so an image requested for
                // an earlier binding cannot appear after the view is emptied and hidden.
                ImageLoader.forFragment(fragment).clear(card.findViewById<ImageView>(R.id.main_image_logo))
                card.findViewById<ImageView>(R.id.main_image_logo).setImageDrawable(null)
                card.findViewById<ImageView>(R.id.main_image_logo).visibility = View.GONE
                ImageLoader.forFragment(fragment).load(airing.fullImageURL).into(card.findViewById(R.id.program_image))

                // With a program image, the corner shows the name as text when imageURL is null,
                // and otherwise loads imageURL into info_logo.
                if (guideEntry.channel.imageURL == null) {
                    // Same clear-then-null order as above, so a stale logo request from a recycled
                    // card cannot fill the hidden corner logo.
                    ImageLoader.forFragment(fragment).clear(card.findViewById<ImageView>(R.id.info_logo))
                    card.findViewById<ImageView>(R.id.info_logo).setImageDrawable(null)
                    card.findViewById<ImageView>(R.id.info_logo).visibility = View.GONE
                    card.findViewById<TextView>(R.id.info_number).text = guideEntry.channel.name
                    card.findViewById<TextView>(R.id.info_number).visibility = View.VISIBLE
                } else {
                    card.findViewById<TextView>(R.id.info_number).text = ""
                    card.findViewById<TextView>(R.id.info_number).visibility = View.GONE
                    card.findViewById<ImageView>(R.id.info_logo).visibility = View.VISIBLE
                    ImageLoader.forFragment(fragment).load(guideEntry.channel.imageURL).into(card.findViewById(R.id.info_logo))
                }

                // No program image, with station logo ==========================
            } else if (guideEntry.channel.imageURL != null) {
                // Station-logo layout: the logo fills the main area, the corner shows the channel
                // number as text, and the program image is cleared.
                card.findViewById<TextView>(R.id.program_name)?.text = guideEntry.channel.titleOrName
                ImageLoader.forFragment(fragment).clear(card.findViewById<ImageView>(R.id.info_logo))
                card.findViewById<ImageView>(R.id.info_logo).setImageDrawable(null)
                card.findViewById<ImageView>(R.id.info_logo).visibility = View.GONE
                card.findViewById<TextView>(R.id.info_number).text = guideEntry.channel.number
                card.findViewById<TextView>(R.id.info_number).visibility = View.VISIBLE
                ImageLoader.forFragment(fragment).clear(card.findViewById<ImageView>(R.id.program_image))
                card.findViewById<ImageView>(R.id.program_image).setImageDrawable(null)
                card.findViewById<TextView>(R.id.main_image_text).visibility = View.GONE
                card.findViewById<ImageView>(R.id.main_image_logo).visibility = View.VISIBLE
                ImageLoader.forFragment(fragment).load(guideEntry.channel.imageURL).into(card.findViewById(R.id.main_image_logo))
                // No program image and no logo, text only ==================================
            } else {
                // Text-only layout: all three image views are cleared, and the main area shows the
                // channel name over an empty but visible logo view.
                card.findViewById<TextView>(R.id.program_name)?.text = guideEntry.channel.titleOrName
                ImageLoader.forFragment(fragment).clear(card.findViewById<ImageView>(R.id.info_logo))
                card.findViewById<ImageView>(R.id.info_logo).setImageDrawable(null)
                card.findViewById<ImageView>(R.id.info_logo).visibility = View.GONE
                card.findViewById<TextView>(R.id.info_number).text = guideEntry.channel.number
                card.findViewById<TextView>(R.id.info_number).visibility = View.VISIBLE
                ImageLoader.forFragment(fragment).clear(card.findViewById<ImageView>(R.id.program_image))
                card.findViewById<ImageView>(R.id.program_image).setImageDrawable(null)
                ImageLoader.forFragment(fragment).clear(card.findViewById<ImageView>(R.id.main_image_logo))
                card.findViewById<ImageView>(R.id.main_image_logo).setImageDrawable(null)
                card.findViewById<ImageView>(R.id.main_image_logo).visibility = View.VISIBLE
                card.findViewById<TextView>(R.id.main_image_text).text = guideEntry.channel.name
                card.findViewById<TextView>(R.id.main_image_text).visibility = View.VISIBLE
            }
            // Phones: channel name with one letter per line
            if (!ChannelsApp.isTv) {
                // Example: name "ABC" becomes "A\nB\nC". A null name leaves the text
                // null.
                card.findViewById<TextView?>(R.id.phone_title)?.text = guideEntry.channel?.name?.asSequence()?.joinToString(separator = "\n")
                // On phones this overrides the choice made above, so the number is shown even in
                // the program-image layout where it was hidden or replaced by the name.
                card.findViewById<TextView>(R.id.info_number).visibility = View.VISIBLE
                card.findViewById<TextView>(R.id.info_number).text = guideEntry.channel.number
            }
            card.setOnClickListener {
                // In rearrange mode a click only toggles whether this card is selected for moving;
                // nothing is played.
                if (card.wobbling) {
                    card.selectedForMoving = !card.selectedForMoving
                    card.updateColors()
                } else {
                    if (!ChannelsApp.isTv) {
                        // Phones open the airing modal when something is airing; with no current
                        // airing they fall through to play, as TV always does.
                        val clickedAiring = guideEntry.currentAiring()
                        if (clickedAiring != null) {
                            fragment.fragmentManager!!.beginTransaction()
                                    .addToBackStack(null)
                                    .also {
                                        StackedModal.createForAiring(clickedAiring).show(it, "dialog")
                                    }
                            return@setOnClickListener
                        }
                    }
                    // Playback starts 150 ms after the click, and the airing passed on is looked
                    // up when the delayed action runs.
                    handler.postDelayed({
                        logEvent("Play Channel", "Source" to "On Now")
                        // The intent and request code come back through this callback so the
                        // fragment, not the activity, receives the result.
                        PlayerActivity.launch(fragment.context!!, guideEntry.channel.number, guideEntry.currentAiring(), fragment.filter) { i, c ->
                            fragment.startActivityForResult(i, c)
                        }
                    }, 150L)
                }
            }

            // Shared by long press and the menu key; in rearrange mode it ends rearranging instead
            // of opening the menu.
            val toggleCardMenu: Runnable = Runnable {
                if (card.wobbling) {
                    wobble(false)
                    return@Runnable
                }
                // Items are inserted at the front, so on TV under Favorites with a TMS/XMLTV
                // airing and no server favorites collection the list reads Record, Rearrange
                // Channels, Favorite, Hide.
                var items = mutableListOf("Favorite", "Hide")
                if (fragment.filter == "Favorites" && ChannelsApp.isTv) {
                    // A missing server counts as having no favorites collection.
                    if (!(DvrDiscovery.server?.hasFavoritesCollection ?: false)) {
                        items.add(0, "Rearrange Channels")
                    }
                }
                if (guideEntry.currentAiring()?.isTmsOrXmlTv ?: false) {
                    items.add(0, "Record")
                }
                // Favorite is preselected when the channel is already a favorite; the callback
                // receives the chosen label, which the when below matches.
                showSingleChoiceDialog(card.context, guideEntry.channel.name, "Channel ${guideEntry.channel.number}", items.toTypedArray(), if (guideEntry.channel.favorite) "Favorite" else null) { _, which ->
                    when (which) {
                        "Record" -> guideEntry.currentAiring()?.let { recordAiring ->
                            fragment.fragmentManager!!.beginTransaction()
                                    .addToBackStack(null)
                                    .also {
                                        StackedModal.createForAiring(recordAiring).show(it, "dialog")
                                    }
                        }
                        "Hide" -> {
                            // Every visible device that carries the channel number is marked
                            // hidden, and the list is rebuilt and fully refreshed once per
                            // matching device because it shrinks.
                            for (device in HdhrDiscovery.visibleDevices) {
                                device.channels.find { it.guideNumber == guideEntry.channel.number }?.let {
                                    guideEntry.channel.hidden = true
                                    it.setState(ChannelFlag.HIDDEN)
                                    fragment.onNowAdapter.updateEmptyState()
                                    fragment.onNowAdapter.notifyDataSetChanged()
                                }
                            }
                        }
                        "Rearrange Channels" -> {
                            wobble(true)
                        }
                        "Favorite" -> {
                            for (device in HdhrDiscovery.visibleDevices) {
                                device.channels.find { it.guideNumber == guideEntry.channel.number }?.let {
                                    // The flag is toggled separately on each matching device, and
                                    // the entry's favorite value ends up following the last device
                                    // matched.
                                    it.toggleState(ChannelFlag.FAVORITE)
                                    guideEntry.channel.favorite = it.isFavorite
                                }
                            }
                            // Only the local Favorites list can lose or gain this card here, so
                            // only that view is rebuilt.
                            if (fragment.filter == "Favorites" && !(DvrDiscovery.server?.hasFavoritesCollection ?: false)) {
                                fragment.onNowAdapter.updateEmptyState()
                                fragment.onNowAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
            card.setOnLongClickListener {
                // The menu is blocked in kids-only mode and, on phones, under the Favorites
                // filter; returning true consumes the long press even when no menu opens.
                if (!AppSettings.isKidsOnlyMode && (ChannelsApp.isTv || fragment.filter != "Favorites")) {
                    card.post(toggleCardMenu)
                }
                true
            }

            card.setOnKeyListener { _, _, event ->
                when {
                    // The menu key follows the same kids-only rule as long press; the play key
                    // launches at once, with no 150 ms delay and no phone modal.
                    event.isMenuKey() && !AppSettings.isKidsOnlyMode -> {
                        card.post(toggleCardMenu)
                        true
                    }
                    event.isPlayKey() -> {
                        PlayerActivity.launch(fragment.context!!, guideEntry.channel.number, guideEntry.currentAiring(), fragment.filter) { i, c ->
                            fragment.startActivityForResult(i, c)
                        }
                        true
                    }
                    else -> false
                }
            }
            // Touch tracking is installed only on phones.
            if (!ChannelsApp.isTv) {
                // Returning false leaves click and long press working. The listener only suspends
                // the fragment between down and up or cancel.
                card.setOnTouchListener { _, event ->
                    when (event.actionMasked) {
                        // Set while a finger is down on the card and cleared on release or cancel.
                        MotionEvent.ACTION_DOWN -> fragment.suspended = true
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> fragment.suspended = false
                    }
                    false
                }
            }
        }

        /**
         * Only starts wobbling when rearrange mode is on; a card that is already wobbling is not
         * stopped here.
         */
        fun refreshWobble() {
            if (isWobbling()) {
                val card = if (view is ShadowOverlayContainer) view.wrappedView as OnNowImageCard else view as OnNowImageCard
                card.startWobbling()
            }
        }
    }
}
