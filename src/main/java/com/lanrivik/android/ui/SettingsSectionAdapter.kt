/*
 * Feeds a sectioned RecyclerView for the tuner settings screen. Section 0 lists the discovered
 * devices, section 1 holds the source actions and section 2 holds the fragment's lineup settings,
 * and each section starts with a header at position 0. Row counts, view types and bindings all
 * read `devices`, a snapshot of HdhrDiscovery.sortedDevices that only reloadDevices replaces. The
 * fragment's isReordering flag changes the section count, the section 1 rows and how tuner cards
 * react to clicks, keys and touches. Discovery and refresh callbacks go through `handler` before
 * they touch views or notify the adapter.
 */
package com.lanrivik.android.ui

import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.hdhr.Device
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.SectionedAdapter
import com.lanrivik.android.util.isMenuKey
import com.lanrivik.app.R

import org.jetbrains.anko.support.v4.withArguments

/**
 * Reads isReordering, settingsItems, touchHelper, sourceAdapter and both fragment managers from
 * the fragment while binding and handling clicks.
 */
class SettingsSectionAdapter(val fragment: TunerSettingsFragment) : SectionedAdapter<RecyclerView.ViewHolder>() {
    /**
     * Ordinals serve as the int view types, so getItemType and onCreateViewHolder must agree on
     * the same enum.
     */
    internal enum class ViewType {
        HEADER, MESSAGE, SPACER, TUNER, SETTING
    }

    // region View Holders

    internal class TunerViewHolder(val cardView: CardView) : RecyclerView.ViewHolder(cardView)

    /**
     * Serves both section 1 action rows and section 2 lineup rows, and bindItem tells them apart
     * by section.
     */
    internal class SettingViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    internal class HeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * No branch in bindItem matches this holder, so the layout's own content is shown unchanged.
     */
    internal class MessageViewHolder(private val view: View) : RecyclerView.ViewHolder(view)

    // endregion

    // region Overrides

    override fun getItemType(section: Int, position: Int): Int {
        /**
         * Position 0 of every section is the header. With two devices, section 0 position 2 is
         * TUNER, and with none, position 1 is the MESSAGE row.
         */
        return if (position == 0) ViewType.HEADER.ordinal else if (section == 0 && devices.isEmpty()) ViewType.MESSAGE.ordinal else if (section == 0) ViewType.TUNER.ordinal else ViewType.SETTING.ordinal
    }

    override fun getSectionCount(): Int {
        // While reordering, the lineup section is dropped and only sources plus the save row
        // remain.
        return if (fragment.isReordering) 2 else 3
    }

    /**
     * Every count includes the header row. With three devices and no reordering, sections 0 and 1
     * each have 4 rows.
     */
    override fun getItemCountInSection(section: Int): Int {
        return when (section) {
        // Tuner list
            0 -> if (devices.isEmpty()) 1 + 1 else devices.size + 1
        // Settings
            1 -> if (fragment.isReordering) 1 + 1 else if (devices.size <= 1) 2 + 1 else 3 + 1
            // Lineup rows map one to one onto fragment.settingsItems after the header.
            2 -> fragment.settingsItems.size + 1
            else -> 0
        }
    }

    /**
     * HEADER and any unmatched type fall back to the header layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            // The tuner layout's root must be a CardView or the cast throws, and the TV reordering
            // click also casts it to TunerCardView.
            ViewType.TUNER.ordinal -> TunerViewHolder(inflater.inflate(R.layout.tuner_card_view, parent, false) as CardView)
            // The setting row layout's root must be a CardView for this cast to succeed.
            ViewType.SETTING.ordinal -> SettingViewHolder(inflater.inflate(R.layout.setting_row_view, parent, false) as CardView)
            ViewType.MESSAGE.ordinal -> MessageViewHolder(inflater.inflate(R.layout.setting_message_view, parent, false))
            else -> HeaderViewHolder(inflater.inflate(R.layout.setting_header_view, parent, false))
        }
    }

    /**
     * The section 2 branch is tested before the general SettingViewHolder branch, so lineup rows
     * never reach the action-row code.
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, section: Int, position: Int) {
        if (holder is HeaderViewHolder) {
            val view = holder.view
            view.findViewById<TextView>(R.id.headerTitle).text = when (section) {
                0 -> "Sources"
                1 -> "Manage Sources"
                else -> "Manage Lineup"
            }

            // Only the first header gets zero top padding. Padding is set on every bind because
            // recycled holders move between sections.
            val paddingTop = when (section) {
                0 -> 0
                else -> view.resources.getDimensionPixelSize(R.dimen.setting_header_padding_top)
            }
            view.setPadding(view.paddingLeft, paddingTop, view.paddingRight, view.paddingBottom)
        } else if (holder is TunerViewHolder) {
            val view = holder.cardView
            // Position 1 is the first device, so position - 1 indexes the snapshot.
            val device = devices[position - 1]

            view.findViewById<TextView>(R.id.titleTextView).text = device.friendlyName
            // A remote-only device with ID "ABC" reads "ABC via DVR", while a local one reads "ABC
            // on " followed by its IP address.
            view.findViewById<TextView>(R.id.subtitleTextView).text = if (device.deviceID.startsWith("TVE-")) "TVE via DVR" else if (device.isRemoteDvrOnly) device.deviceID + " via DVR" else device.deviceID + " on " + device.ipAddress

            val checkView = view.findViewById<AppCompatTextView>(R.id.checkmark)
            // INVISIBLE keeps the checkmark's space, so titles stay aligned whether or not the
            // device is disabled.
            checkView.visibility = if (device.getDisabled()) View.INVISIBLE else View.VISIBLE

            val imageView = view.findViewById<AppCompatTextView>(R.id.bars)
            // The drag bars appear only while reordering, and the disclosure arrow is collapsed
            // entirely then.
            imageView.visibility = if (fragment.isReordering) View.VISIBLE else View.INVISIBLE

            val arrow = view.findViewById<AppCompatTextView>(R.id.disclosure)
            arrow.visibility = if (fragment.isReordering) View.GONE else View.VISIBLE

            // On TV, reordering is handled through clicks. On touch devices, pressing the bars
            // starts a drag through the fragment's touch helper.
            if (ChannelsApp.isTv) {
                imageView.setTextColor(view.resources.getColor(R.color.deep_dark_purple))
            } else {
                imageView.setTextColor(view.resources.getColor(R.color.light_purple))
                imageView.setOnTouchListener{ _: View, event: MotionEvent ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        fragment.touchHelper.startDrag(holder)
                    }
                    // Returning false leaves the touch event unconsumed.
                    false
                }
            }

            // Chains discovery fetch, lineup refresh and guide refresh in order. On TV it then
            // posts a source adapter update for this device through the handler.
            val deviceOps = Runnable {
                val item = arrayOf("Refresh Device")

                // The dialog reuses the card's current title and subtitle text.
                DialogHelper.showSingleChoiceDialog(view!!.context, view.findViewById<TextView>(R.id.titleTextView).text.toString(), view.findViewById<TextView>(R.id.subtitleTextView).text.toString(), item) { _, o ->
                    when (o) {
                        // The choice is matched by its label string, so the label and this case
                        // must stay identical.
                        item[0] ->
                            // Fetch discovery info
                            device.fetchDiscovery {
                                // Refresh lineup
                                device.refreshLineup {
                                    // Force refresh guide data.
                                    GuideProvider.ensureRefreshed { if (ChannelsApp.isTv) handler.post { fragment.sourceAdapter.setDevice(device, true) } }
                                }
                            }
                    }
                }
            }

            // Three cases: touch opens device settings unless reordering, TV while reordering
            // toggles the card, and TV otherwise opens settings in the subframe.
            view.setOnClickListener {
                if (!ChannelsApp.isTv) {
                    if (fragment.isReordering)
                        return@setOnClickListener

                    // The `!!` throws if the fragment has no fragment manager when the card is
                    // clicked.
                    fragment.fragmentManager!!
                            .beginTransaction()
                            .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .addToBackStack("channel_list")
                            .replace(R.id.content_frame, DeviceSettingsFragment().withArguments("deviceID" to device.deviceID))
                            .commit()
                } else if (fragment.isReordering) {
                    // The colour follows the state before the toggle, so a card leaving reordering
                    // gets deep_dark_purple and one entering it gets tint.
                    val cardView = view as TunerCardView

                    if (cardView.isReordering) {
                        imageView.setTextColor(view.resources.getColor(R.color.deep_dark_purple))
                    } else {
                        imageView.setTextColor(view.resources.getColor(R.color.tint))
                    }

                    cardView.isReordering = !cardView.isReordering
                } else {
                    // On TV, device settings replace the settings subframe rather than the whole
                    // content frame.
                    fragment.parentFragmentManager
                            .beginTransaction()
                            .addToBackStack("channel_list")
                            .replace(R.id.settings_subframe, DeviceSettingsFragment().withArguments("deviceID" to device.deviceID))
                            .commit()
                }
            }

            // Set a key listener so we can listen for the user pressing menu when they have selected the row.
            view.setOnKeyListener { _, _, keyEvent ->
                if (fragment.isReordering) {
                    // While reordering, keys are left unconsumed so the normal key handling still
                    // applies.
                    false
                } else if (keyEvent.isMenuKey()) {
                    // Post deviceOps to the view instead of running it inline.
                    view.post(deviceOps)
                    // Consuming the menu key keeps it from reaching other handlers.
                    true
                } else {
                    false
                }
            }

            // A long press opens the same device dialog, except while reordering.
            view.setOnLongClickListener {
                if (fragment.isReordering) {
                    false
                } else {
                    view.post(deviceOps)
                    true
                }
            }
        } else if (holder is SettingViewHolder && section == 2) {
            val view = holder.view
            // A new focus listener is built on each bind and replaces the one from the holder's
            // previous use.
            val listener = CardFocusListener2()
            view.onFocusChangeListener = View.OnFocusChangeListener { _, b -> listener.onFocusChange(view, b) }

            // The row count for section 2 keeps position - 1 within settingsItems.
            val settingsItem = fragment.settingsItems[position - 1]

            SettingsItemBinder.bind(settingsItem, view)

            return
        } else if (holder is SettingViewHolder) {
            val view = holder.view
            // Rebuilt on every bind to mirror getItemCountInSection. With one device the list
            // becomes scan_network and add_manually, so position 1 binds the scan row.
            val settingsItems = ArrayList<String>(listOf("adjust_priority", "scan_network", "add_manually"))

            if (devices.size <= 1) {
                // If the number of devices is 1 or less, remove the adjust_priority option.
                settingsItems.removeAt(0)
            }

            if (fragment.isReordering) {
                // If reordering, we're going to change this to a save priority button,
                settingsItems.clear()
                settingsItems.add("save_priority")
            }

            // `option` is captured by the click listener below, so each row keeps the action it
            // was bound with.
            val option = settingsItems[position - 1]

            val textView = view.findViewById<TextView>(R.id.textView)
            // Any unlisted option falls back to the scan label.
            textView.text = when (option) {
                "adjust_priority" -> "Adjust source priority"
                "scan_network" -> "Scan network for tuners"
                "add_manually" -> "Add Tuner"
                "save_priority" -> "Save source priority"
                else -> "Scan network for tuners"
            }

            val listener = CardFocusListener2()
            view.onFocusChangeListener = View.OnFocusChangeListener { _, b -> listener.onFocusChange(view, b) }

            view.setOnClickListener {
                when {
                    option == "add_manually" -> {
                        // Find the progress spinner and make it visible
                        val progressSpinner = view.findViewById<ProgressBar>(R.id.progressBar)
                        // The spinner stays visible until the dialog is cancelled or discovery
                        // reports back.
                        progressSpinner.visibility = View.VISIBLE

                        DialogHelper.showTextInputDialog(view!!.context, "Add Tuner", "Manually add a tuner using its IP address if it cannot be detected on the network automatically.", "192.168.1.29", "Add Tuner", onConfirmed = {
                            if (it != null) {
                                // Views are updated only inside handler.post, and a found count
                                // above 0 is treated as success.
                                HdhrDiscovery.discover(it, 500, true) { d ->
                                    handler.post {
                                        progressSpinner.visibility = View.GONE

                                        // A positive count means a tuner was found at the address
                                        if (d > 0) {
                                            // The entered address is appended to the stored manual
                                            // tuner list only after discovery succeeds.
                                            AppSettings.manualTuners = AppSettings.manualTuners + it

                                            // Reload device list
                                            reloadDevices()
                                            // The snapshot is reloaded before notifying, so the
                                            // new counts and bindings read the updated device
                                            // list.
                                            notifyDataSetChanged()
                                        } else {
                                            DialogHelper.showSingleChoiceDialog(view.context, "No HDHomeRun Found", "A HDHomeRun tuner could not be discovered on $it. Please contact help@support.example for help.", arrayOf("OK"))
                                        }
                                    }
                                }
                            } else {
                                // A null result means no address was entered, so the spinner is
                                // hidden without running discovery.
                                progressSpinner.visibility = View.GONE
                            }
                        })
                    }
                    option == "adjust_priority" -> // Two sources are swapped directly, more enter reordering mode
                        if (devices.size == 2) {
                            // Switch positions of devices
                            notifyItemMoved(2, 1)

                            // Get new sources array
                            val sources = HdhrDiscovery.sortedDevices.map { it.deviceID }.reversed()

                            // Save settings
                            AppSettings.tunerOrder = sources.toTypedArray()

                            // Keep the adapter's snapshot in the new order
                            reloadDevices()
                        } else {
                            // Enter reordering mode.
                            fragment.startReordering()
                        }
                    // The fragment ends reordering mode.
                    option == "save_priority" ->
                        // Exit reordering mode.
                        fragment.stopReordering()
                    option == "scan_network" -> {
                        // Find the progress spinner and make it visible
                        val progressSpinner = view.findViewById<ProgressBar>(R.id.progressBar)

                        // A visible spinner means a scan is already running, so repeated taps are
                        // ignored.
                        if (progressSpinner.visibility == View.VISIBLE) {
                            return@setOnClickListener
                        }

                        progressSpinner.visibility = View.VISIBLE
                        // The UI work is posted through the handler, which hides the spinner,
                        // reloads the snapshot and rebinds every row.
                        HdhrDiscovery.discoverAll(1000) {
                            handler.post {
                                progressSpinner.visibility = View.GONE
                                // Reload device list and notify the adapter that all the data has changed.
                                reloadDevices()
                                notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region Properties

    private val handler = Handler()
    /**
     * Counts and indexes all read this snapshot, so every change to it must be followed by an
     * adapter notification.
     */
    private var devices: List<Device> = emptyList()

    // endregion

    // region Methods

    fun reloadDevices() {
        // Replaces the snapshot without notifying the adapter, and callers here notify afterwards.
        devices = HdhrDiscovery.sortedDevices
    }

    /**
     * Must stay below the `devices` declaration. Initializers run in textual order, so an earlier
     * init would be overwritten by emptyList().
     */
    init {
        reloadDevices()
    }

    // endregion
}
