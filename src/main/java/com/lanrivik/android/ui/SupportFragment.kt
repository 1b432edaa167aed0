/*
 * Builds the Support settings list from item binders, each of which pairs a label with a lambda.
 * The list holds an About page, a diagnostics upload flow and an analytics opt-in toggle, plus a
 * speed test when a DVR is available. On internal builds it can also hold one item that installs
 * or updates a beta or alpha DVR server. refreshAdapter chooses the visible items from these
 * conditions and from build flags each time it runs, then passes them to setItems.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ChannelsInstaller
import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.UpToDateException
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.alphaBuild
import com.lanrivik.android.util.betaBuild
import com.lanrivik.android.util.espressoPresent
import com.lanrivik.android.util.internalBuild
import com.lanrivik.android.util.releaseBuild
import com.lanrivik.android.util.sendDiagnostics as uploadDiagnostics
import com.lanrivik.app.BuildConfig

class SupportFragment : SettingsListFragment("Support") {
    /**
     * The lambda pairs the parent fragment manager with a new AboutFragment for the page to open.
     */
    private val aboutItem = SettingsItemBinder.Page("About Channels") {
        Pair(parentFragmentManager, AboutFragment())
    }

    private val speedTestItem = SettingsItemBinder.Page("Test Speed to DVR Server") {
        Pair(parentFragmentManager, SpeedTestFragment())
    }

    /**
     * The chosen category label, such as "Crash", is passed to the upload. The upload is skipped
     * when espressoPresent is set, but the confirmation dialog appears either way.
     */
    private val submitDiagnosticsItem = SettingsItemBinder.Action("Submit Diagnostics") {
        DialogHelper.showSingleChoiceDialog(requireContext(), "Submit Diagnostic Logs", "What are you having a problem with?", arrayOf("Video Player", "Guide Data", "Crash", "Other")) { _, value ->
            if (!espressoPresent) {
                uploadDiagnostics(requireContext(), value)
            }
            DialogHelper.showSingleChoiceDialog(requireContext(), "Diagnostics Uploaded", "Thank you! If you need to follow up, email support@vendor.example or use the community forum.", arrayOf("OK"))
        }
    }

    /**
     * The getter maps the stored boolean to "On" or "Off". onChange stores true only for the exact
     * string "On", and only after that calls initSentry() and reserved(), so both calls see the
     * new value.
     */
    private val improveDataItem = SettingsItemBinder.StringListOption(
        "Help Improve Channels",
        "Help improve Channels with your data. This allows us to use and process information about how you navigate and use Channels for analytical purposes. This data is not shared and is only used to help improve the Channels experience.",
        arrayOf("On", "Off"),
        { if (AppSettings.isAllowAnalytics) "On" else "Off" },
        onChange = { name ->
            AppSettings.isAllowAnalytics = name == "On"
            ChannelsApp.instance.initSentry()
            ChannelsApp.instance.reserved()
        },
    )

    /**
     * The lambda receives a completion callback and passes it on as done.
     */
    private val installBetaItem = SettingsItemBinder.SpinnerAction("Install Channels DVR Beta") {
        installChannels("beta", it)
    }

    private val installAlphaItem = SettingsItemBinder.SpinnerAction("Install Channels DVR Alpha") {
        installChannels("alpha", it)
    }

    private val updateBetaItem = SettingsItemBinder.SpinnerAction("Update Channels DVR Beta") {
        updateChannels("beta", it)
    }

    private val updateAlphaItem = SettingsItemBinder.SpinnerAction("Update Channels DVR Alpha") {
        updateChannels("alpha", it)
    }

    /**
     * The callback calls done() before any dialog is shown. Every non-null result, including an
     * UpToDateException, is reported as an install error.
     */
    private fun installChannels(type: String, done: () -> Unit) {
        ChannelsInstaller.checkForUpdate(requireActivity(), type) {
            done()
            if (it != null) {
                DialogHelper.showMessageDialog(requireContext(), "Install Error", null, it.toString())
            }
        }
    }

    /**
     * In the callback, a null result counts as success and shows nothing. An UpToDateException
     * shows a capitalized channel, so "beta" becomes "Beta". Any other result is shown as an
     * update error.
     */
    private fun updateChannels(type: String, done: () -> Unit) {
        ChannelsInstaller.checkForUpdate(requireActivity(), type) {
            done()
            when (it) {
                is UpToDateException -> {
                    DialogHelper.showMessageDialog(
                        requireContext(),
                        "Up To Date",
                        null,
                        "You are running the latest Channels DVR ${type.capitalize()}"
                    )
                }

                null -> {}

                else -> {
                    DialogHelper.showMessageDialog(
                        requireContext(),
                        "Update Error",
                        null,
                        it.toString()
                    )
                }
            }
        }
    }

    /**
     * Only the first matching branch adds an item. A release build gets install-beta. An alpha
     * build whose application ID ends in ".alpha" gets update-alpha. A beta build ending in
     * ".beta" gets update-beta, and any other beta build gets install-beta. An alpha build without
     * the suffix gets none of these items.
     */
    override fun refreshAdapter() {
        val items = ArrayList<SettingsItemBinder.SettingItem>()
        items.add(aboutItem)
        items.add(submitDiagnosticsItem)
        if (isDvrAvailable)
            items.add(speedTestItem)

        items.add(improveDataItem)
        if (internalBuild) {
            when {
                releaseBuild -> items.add(installBetaItem)
                alphaBuild && BuildConfig.APPLICATION_ID.endsWith(".alpha") -> items.add(updateAlphaItem)
                betaBuild && BuildConfig.APPLICATION_ID.endsWith(".beta") -> items.add(updateBetaItem)
                betaBuild -> items.add(installBetaItem)
            }

        }

        // The new list is set before the superclass refresh runs.
        setItems(items)
        super.refreshAdapter()
    }
}
