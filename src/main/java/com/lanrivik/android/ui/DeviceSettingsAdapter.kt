/*
 * Feeds a sectioned RecyclerView with the settings and channel list of one tuner device. setDevice
 * stores the device, splits its channels into SD and HD arrays and builds the ordered list of
 * setting ids, then forces a full rebind. Section 0 holds the settings rows and each later section
 * holds a channel list. Every section starts with a header at item 0, so data rows are read at
 * item - 1. Clicking a setting row starts device calls whose callbacks re-split the channels and
 * notify the adapter, and a channel scan polls its status through the shared handler until the
 * scan ends.
 */
package com.lanrivik.android.ui

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.lanrivik.android.ChannelFlag
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.hdhr.Channel
import com.lanrivik.android.hdhr.Device
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.SectionedAdapter
import com.lanrivik.app.R

/**
 * The fragment is used only as the owner passed to ImageLoader when channel logos load.
 */
class DeviceSettingsAdapter(val fragment: Fragment) : SectionedAdapter<RecyclerView.ViewHolder>() {
    class HeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * The ordinals of these values are the view type ints passed from getItemType to
     * onCreateViewHolder, which inflates a setting row for any type other than CHANNEL and HEADER.
     */
    enum class ViewType {
        HEADER, SETTING, SETTING_SCAN, CHANNEL
    }

    class SettingViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * Changed only through setDevice, so the channel arrays and the setting ids are always rebuilt
     * along with it.
     */
    var device: Device? = null
        private set
    /**
     * Snapshots of device.channels split by isHd that back the channel sections; they go stale
     * until splitChannels runs again after a lineup refresh.
     */
    private var sdChannels = arrayOf<Channel>()
    private var hdChannels = arrayOf<Channel>()
    /**
     * Handler() binds to the looper of the thread that builds the adapter; it schedules the
     * one-second scan status polls.
     */
    var handler = Handler()
        private set

    fun setDevice(device: Device?, forceUpdate: Boolean = false) {
        // Passing the same device again is a no-op unless forceUpdate is true, which lets callers
        // rebuild after the device's own data has changed.
        if (device == this.device && !forceUpdate) {
            return
        }

        this.device = device
        splitChannels()
        buildSettingIds()

        this.notifyDataSetChanged()
    }

    /**
     * Dispatches a click on a settings row by its id; settingView is the row that was bound, and
     * clickedView is not read. The branches that use device!! expect setDevice to have been given
     * a non-null device.
     */
    private fun handleSettingClick(settingId: String, settingView: View, clickedView: View) {
        if (settingId == "enabled") {
            // Flips the flag and rewrites the On/Off label in place, without a rebind.
            device!!.setDisabled(!device!!.getDisabled())

            val statusLabel = settingView.findViewById<TextView>(R.id.setting_value)
            statusLabel.text = if (device?.getDisabled() == true) "Off" else "On"
        }
        else if (settingId == "refresh_source") {
            val progressBar = settingView.findViewById<ProgressBar>(R.id.setting_spinner)
            progressBar.visibility = View.VISIBLE

            // The spinner stays up until rediscovery and then the lineup refresh both finish;
            // re-splitting afterwards makes the channel sections show the new lineup.
            device?.fetchDiscovery {
                device?.refreshLineup {
                    splitChannels()
                    notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                }
            }
        }
        else if (settingId == "set_transcoder") {
            // The chosen string is passed unchanged to setTranscoder; selectedValue preselects the
            // device's current mode.
            val transcoders = arrayOf("none", "heavy", "mobile", "internet540",
                    "internet480", "internet360", "internet240")

            DialogHelper.showSingleChoiceDialog(
                    settingView.context,
                    "Pick Transcoder Mode",
                    "Pick the H.264 transcoder mode for your HDHomeRun",
                    transcoders,
                    selectedValue = device?.getTranscoder()) { _, clicked ->
                settingView.findViewById<TextView>(R.id.setting_subtitle).text = clicked.capitalize()
                device?.setTranscoder(clicked)
            }

        }
        else if (settingId == "upgrade_firmware") {
            val context = settingView.context
            // The same "installed to latest" pair is shown as the row subtitle in bindItem.
            val installedVersion = device!!.firmwareVersion.toString()
            val availableDate = device!!.getLatestFirmwareDate()

            DialogHelper.showSingleChoiceDialog(
                    context,
                    "Upgrade your firmware?",
                    "Your firmware will be upgraded from $installedVersion to $availableDate. Your tuner will become unavailable to all devices for a short amount of time.",
                    arrayOf("Yes", "No")) { button, clicked ->
                if (clicked == "Yes") {
                    // A modal spinner dialog that stays open until the upgrade either fails or the
                    // device has been rediscovered and its lineup reloaded.
                    val progress = DialogHelper.showMessageDialog(
                            context,
                            "Upgrading Firmware...",
                            showSpinner = true)

                    device!!.upgradeFirmware { error ->
                        if (error != null) {
                            // On failure the progress dialog is closed before the error dialog
                            // opens, so the two never stack.
                            progress.dismiss()

                            DialogHelper.showSingleChoiceDialog(
                                    context,
                                    "Firmware Upgrade Failed",
                                    "$error\n\nPlease visit http://silicondust.com/support/downloads to download and install the latest version of the HDHomeRun Software.",
                                    arrayOf("OK")
                            )
                        } else {
                            // After a successful upgrade the device is rediscovered and its lineup
                            // refreshed before the channel sections are rebuilt.
                            device!!.fetchDiscovery {
                                device!!.refreshLineup {
                                    progress.dismiss()
                                    splitChannels()
                                    notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (settingId == "scan_channels" && device!!.isLegacy) {
            DialogHelper.showSingleChoiceDialog(
                    settingView.context,
                    "Channel Scan Not Available",
                    "Legacy Tuner channel scanning is not currently available. Please use Channels on Apple TV or iOS, or HDHomeRun Setup on a Windows PC.",
                    arrayOf("OK")
            )
        }
        else if (settingId == "scan_channels") {
            // Get lineup status to determine existing scan state
            device!!.fetchLineupStatus { lineupStatus, error ->
                if (lineupStatus == null) {
                    // With no status the disclosure arrow is hidden and the row reports the error;
                    // no dialog opens.
                    settingView.findViewById<AppCompatTextView>(R.id.setting_disclosure).visibility = View.GONE
                    settingView.findViewById<TextView>(R.id.setting_subtitle).text = "Error: Scan Status Unknown"
                }
                else {
                    // A scan already running, for example one started elsewhere, is joined by
                    // polling instead of offering a new one.
                    if (lineupStatus.scanInProgress == 1) {
                        // If scan is in progress we'll get the new status in the callback
                        requestScanStatus(device!!, settingView)
                    } else {
                        DialogHelper.showSingleChoiceDialog(
                                settingView.context,
                                "Start Channel Scan",
                                "Pick channel scan method. Your tuner will become unavailable to all devices for a short amount of time while scanning for channels.",
                                lineupStatus.sourceList
                        ) { _, clickedItem ->
                            settingView.findViewById<AppCompatTextView>(R.id.setting_disclosure).visibility = View.GONE
                            // The progress bar is reset to 0 and the count to zero before the scan
                            // starts, so stale values from an earlier scan are not shown.
                            val progressBar = settingView.findViewById<ProgressBar>(R.id.setting_progress)
                            progressBar.visibility = View.VISIBLE
                            progressBar.progress = 0
                            settingView.findViewById<TextView>(R.id.setting_subtitle).text = "Found 0 channels"

                            // Polling starts only once the device has accepted the scan request.
                            device!!.startScan(clickedItem) {
                                requestScanStatus(device!!, settingView)
                            }
                        }
                    }
                }
            }
        }
        else if (settingId == "sync_channel_state") {
            // The index of the pressed choice decides the direction: 0 imports from the source and
            // 1 exports to it; each direction asks for a second confirmation.
            DialogHelper.showSingleChoiceDialog(
                    settingView.context,
                    "Import or Export",
                    "Would you like to copy favorites/hidden channel settings to or from your source?",
                    arrayOf("Import from Source", "Export to Source")) { index, _ ->
                if (index == 0) {
                    DialogHelper.showSingleChoiceDialog(
                            settingView.context,
                            "Start the import?",
                            "All favorites/hidden in this app will be replaced with the settings from your source",
                            arrayOf("Import", "Cancel")) { choice, _ ->
                        if (choice == 0 && device != null) {
                            settingView.findViewById<AppCompatTextView>(R.id.setting_disclosure).visibility = View.GONE
                            val progressSpinner = settingView.findViewById<ProgressBar>(R.id.setting_spinner)
                            progressSpinner.visibility = View.VISIBLE
                            device?.let { currentDevice ->
                                currentDevice.refreshLineup {
                                    // Import refreshes the lineup first so the states saved from
                                    // it come from the source's current settings.
                                    currentDevice.createDeviceDataSource().saveChannelStates()
                                    // Posting to the view runs the UI update on the thread that
                                    // owns the view, whatever thread the refresh callback used.
                                    settingView.post { showImportDone(settingView) }
                                }
                            }
                        } else {
                            // Cancelling only hides the spinner; the disclosure arrow is left as
                            // it was.
                            settingView.findViewById<ProgressBar>(R.id.setting_spinner).visibility = View.GONE
                        }
                    }
                } else if (index == 1) {
                    DialogHelper.showSingleChoiceDialog(settingView.context,
                            "Start the export?", "All favorites/hidden on your source will be replaced with the settings in this app",
                            arrayOf("Export", "Cancel")) { choice, _ ->
                        if (choice == 0 && device != null) {
                            settingView.findViewById<AppCompatTextView>(R.id.setting_disclosure).visibility = View.GONE
                            val progress = settingView.findViewById<ProgressBar>(R.id.setting_spinner)
                            progress.visibility = View.VISIBLE
                            device?.let { currentDevice ->
                                currentDevice.refreshLineup {
                                    // Export also refreshes the lineup first and reports
                                    // completion only when migrateChannels calls back.
                                    currentDevice.createDeviceDataSource().migrateChannels {
                                        settingView.post { showExportDone(settingView) }
                                    }
                                }
                            }
                        } else {
                            settingView.findViewById<ProgressBar>(R.id.setting_spinner).visibility = View.GONE
                        }
                    }
                }
            }
        }
        else {
            // Any id without its own branch just toggles the row spinner.
            val progressSpinner = settingView.findViewById<ProgressBar>(R.id.setting_spinner)
            progressSpinner.visibility =
                    if (progressSpinner.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /**
     * With a null device both arrays become empty, so no channel rows can index stale data.
     */
    private fun splitChannels() {
        val channels = device?.channels
        sdChannels = channels?.filter { !it.isHd }?.toTypedArray() ?: arrayOf<Channel>()
        hdChannels = device?.channels?.filter { it.isHd }?.toTypedArray() ?: arrayOf<Channel>()
    }

    private var settingIds = ArrayList<String>()

    private fun buildSettingIds() {
        // The list is replaced before the null check, so clearing the device leaves no settings
        // rows.
        settingIds = ArrayList<String>()

        val device = this.device ?: return

        // The order of adds is the row order in section 0: settings item k shows settingIds[k -
        // 1]. Devices that need a port in their address or are remote DVR only get Refresh Source
        // in place of Scan For Channels.
        if (device.needsPortInAddress || device.isRemoteDvrOnly) {
            settingIds.add("refresh_source")
        } else {
            settingIds.add("scan_channels")
        }

        settingIds.add("enabled")

        if (device.isAvailableLocally && !device.needsFirmwareUpdate()) {
            settingIds.add("upgrade_firmware")
        }

        if (device.isAtscFirmware) {
            settingIds.add("set_transcoder")
        }

        // Sync is offered unless the device needs a port in its address, and even then when it is
        // reachable through the DVR.
        if (!device.needsPortInAddress || device.isAvailableViaDVR) {
            settingIds.add("sync_channel_state")
        }
    }

    override fun getItemType(section: Int, item: Int): Int {
        // Item 0 of every section is a header; other items in section 0 are settings rows and
        // those in later sections are channels.
        if (item == 0) {
            return ViewType.HEADER.ordinal
        } else if (section == 0 && item == 0) {
            return ViewType.SETTING_SCAN.ordinal
        } else if (section == 0) {
            return ViewType.SETTING.ordinal
        } else {
            return ViewType.CHANNEL.ordinal
        }
    }

    override fun getSectionCount(): Int {
        // One Manage section plus one or two channel sections: with HD channels present the count
        // is 1 + 2 = 3 (Manage, HD, SD), and without them it is 1 + 1 = 2 (Manage, Channels).
        return if (device == null) 0 else (if (hdChannels.isEmpty()) 1 else 2) + 1
    }

    override fun getItemCountInSection(section: Int): Int {
        if (device == null) return 0

        // Each count adds 1 for the header row. Section 1 holds HD channels when any exist and SD
        // otherwise; section 2 only exists when both do.
        return 1 + when (section) {
            0 -> settingIds.size
            1 -> if (hdChannels.isEmpty()) sdChannels.size else hdChannels.size
            else -> sdChannels.size
        }
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, section: Int, item: Int) {
        if (holder is HeaderViewHolder) {
            // Titles follow the same layout as getSectionCount, so with no HD channels section 1
            // is labelled plain "Channels".
            holder.view.findViewById<TextView>(R.id.header_title).text = when {
                section == 0 -> "Manage"
                hdChannels.isNotEmpty() && section == 1 -> "HD Channels"
                hdChannels.isEmpty() -> "Channels"
                else -> "SD Channels"
            }

            // Only the first header drops its top padding, keeping the list flush with the top
            // while spacing out later sections.
            holder.view.setPadding(
                    holder.view.paddingLeft,
                    if (section == 0) 0 else holder.view.resources.getDimensionPixelSize(R.dimen.setting_header_padding_top),
                    holder.view.paddingRight,
                    holder.view.paddingBottom)

        } else if (holder is ChannelViewHolder) {
            // Mirrors getItemCountInSection: item 1 of section 1 is hdChannels[0] when HD channels
            // exist, otherwise sdChannels[0].
            if (!hdChannels.isEmpty() && section == 1) {
                holder.bind(hdChannels[item - 1])
            } else {
                holder.bind(sdChannels[item - 1])
            }
        } else if (holder is SettingViewHolder) {
            val view = holder.view
            // Item 0 is the header, so the first settings row reads settingIds[0].
            val settingId = settingIds[item - 1]
            view.findViewById<TextView>(R.id.setting_icon).visibility = View.GONE

            view.findViewById<TextView>(R.id.setting_title).apply {
                visibility = View.VISIBLE
                text = when (settingId) {
                    "enabled" -> "Enabled"
                    "refresh_source" -> "Refresh Source"
                    "upgrade_firmware" -> "Upgrade Firmware"
                    "set_transcoder" -> "Transcoder"
                    "sync_channel_state" -> "Sync Favorites/Hidden"
                    else -> "Scan For Channels"
                }
            }
            view.findViewById<TextView>(R.id.setting_subtitle).apply {
                // Enabled shows its On/Off value instead of a subtitle, and sync has no subtitle
                // at all.
                visibility = if (settingId == "enabled" || settingId == "sync_channel_state") View.GONE else View.VISIBLE
                text = when (settingId) {
                    "upgrade_firmware" -> {
                        val installedVersion = device!!.firmwareVersion.toString()
                        val availableDate = device!!.getLatestFirmwareDate()

                        "$installedVersion to $availableDate"
                    }
                    "set_transcoder" -> device?.getTranscoder()?.capitalize()
                    "refresh_source", "scan_channels" -> "Found ${device?.channels?.size ?: 0} channels"
                    else -> null
                }
            }

            view.findViewById<TextView>(R.id.setting_value).apply {
                visibility = if (settingId == "enabled") View.VISIBLE else View.GONE
                text = if (device?.getDisabled() == true) { "Off" } else { "On" }
            }

            view.findViewById<AppCompatTextView>(R.id.setting_disclosure).apply {
                // The arrow marks the rows whose click opens a dialog flow.
                visibility = if (settingId == "upgrade_firmware" || settingId == "scan_channels" || settingId == "sync_channel_state") View.VISIBLE else View.GONE
            }

            val progressSpinner = view.findViewById<ProgressBar>(R.id.setting_progress)
            // Hides any scan progress left on a recycled row.
            progressSpinner.visibility = View.GONE

            view.onFocusChangeListener = CardFocusListener2()
            // The listener is reset on each bind so the captured settingId always matches the row
            // this holder now shows.
            view.setOnClickListener {
                handleSettingClick(settingId, view, it)
            }
        }
    }


    /**
     * SETTING and SETTING_SCAN both fall through to the setting row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ViewType.CHANNEL.ordinal) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.tuner_channel_card_view, parent, false) as CardView
            view.onFocusChangeListener = CardFocusListener2()
            ChannelViewHolder(view)
        } else if (viewType == ViewType.HEADER.ordinal) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.setting_header_view, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.setting_row_view, parent, false) as CardView
            SettingViewHolder(view)
        }
    }

    /**
     * Declared inner so bind can reach the adapter's fragment for image loading.
     */
    inner class ChannelViewHolder(val cardView: CardView) : RecyclerView.ViewHolder(cardView) {
        fun bind(ch: Channel) {

            // Falls back to the tuner call sign when no affiliate is known.
            cardView.findViewById<TextView>(R.id.channel_name).text = ch.affiliate ?: ch.tunerCallSign
            val channelNumber = "Channel ${ch.guideNumber}"
            cardView.findViewById<TextView>(R.id.channel_number).text = channelNumber

            setFavoriteState(cardView, ch.isFavorite, ch.isHidden)

            // Clicking a channel card changes its state in place without notifying the adapter.
            cardView.setOnClickListener {
                cycleFavoriteState(ch, it)
            }

            ImageLoader.with(fragment)
                    .load(ch.logo ?: ch.image)
                    .into(cardView.findViewById<ImageView>(R.id.channel_logo))
        }

        /**
         * Cycles a channel through none to favorite to hidden and back to none, then redraws the
         * icons on this holder's card.
         */
        private fun cycleFavoriteState(ch: Channel, view: View) {
            if (ch.isHidden) {
                ch.setState(ChannelFlag.NONE)
            } else if (ch.isFavorite) {
                ch.setState(ChannelFlag.HIDDEN)
            } else {
                ch.setState(ChannelFlag.FAVORITE)
            }

            setFavoriteState(cardView, ch.isFavorite, ch.isHidden)
        }

        fun setFavoriteState(view: View, isFavorite: Boolean, isHidden: Boolean) {
            // A hidden channel shows only the hidden icon. Otherwise the favorite icon is shown,
            // in the solid font when favorited and the regular font when not.
            if (isHidden) {
                view.findViewById<AppCompatTextView>(R.id.channel_favorite).visibility = View.GONE
                view.findViewById<AppCompatTextView>(R.id.channel_hidden).visibility = View.VISIBLE
            } else {
                view.findViewById<AppCompatTextView>(R.id.channel_favorite).visibility = View.VISIBLE
                view.findViewById<AppCompatTextView>(R.id.channel_hidden).visibility = View.GONE

                if (isFavorite) {
                    view.findViewById<AppCompatTextView>(R.id.channel_favorite).typeface = ResourcesCompat.getFont(view.context, R.font.fa5_solid_900)
                } else {
                    view.findViewById<AppCompatTextView>(R.id.channel_favorite).typeface = ResourcesCompat.getFont(view.context, R.font.fa5_regular_400)
                }
            }
        }
    }

    /**
     * Polls the lineup status once a second while a scan runs, updating the row's progress bar and
     * found count. When the scan ends it reloads the lineup and the guide before rebuilding the
     * channel sections.
     */
    private fun requestScanStatus(device: Device, view: View) {
        device.fetchLineupStatus { lineupStatus, error ->
            if (lineupStatus == null) {
                // A missing status ends the polling loop without touching the row.
                return@fetchLineupStatus
            } else {
                if (lineupStatus.scanInProgress == 1) {
                    view.findViewById<ProgressBar>(R.id.setting_progress).progress = lineupStatus.progress
                    view.findViewById<TextView>(R.id.setting_subtitle).text = "Found ${lineupStatus.found} channels"

                    // Each poll schedules the next one through the shared handler, so only one
                    // poll is pending at a time for each running loop.
                    handler.postDelayed({
                        requestScanStatus(device, view)
                    }, 1000)
                } else {
                    // Shows the bar as nearly full while the lineup and guide reload.
                    view.findViewById<ProgressBar>(R.id.setting_progress).progress = 99
                    device.refreshLineup {
                        GuideProvider.ensureRefreshed {
                            splitChannels()
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the row after an import and rebuilds the channel sections, since the saved channel
     * states can change their favorite and hidden icons.
     */
    private fun showImportDone(view: View) {
        view.findViewById<AppCompatTextView>(R.id.setting_disclosure).visibility = View.VISIBLE
        view.findViewById<ProgressBar>(R.id.setting_spinner).visibility = View.GONE

        splitChannels()
        notifyDataSetChanged()
    }

    /**
     * Export does not change this app's channel data, so only the row's arrow and spinner are
     * restored.
     */
    private fun showExportDone(view: View) {
        view.findViewById<AppCompatTextView>(R.id.setting_disclosure).visibility = View.VISIBLE
        view.findViewById<ProgressBar>(R.id.setting_spinner).visibility = View.GONE
    }
}
