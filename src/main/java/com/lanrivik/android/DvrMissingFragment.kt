/*
 * Shows a screen when the Channels DVR server cannot be used, and explains why with a message, a
 * link and buttons. refreshStatus checks the discovery state in a fixed order and shows the first
 * problem that applies. If no problem applies, it shows a spinner and calls MainActivity.launch().
 * The status is checked again on every resume, when the Retry button's discovery finishes, when a
 * connect dialog reports a change, and when a DVRClientChanged event arrives. The event
 * subscription exists only between onResume and onPause.
 */
package com.lanrivik.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import com.lanrivik.android.dvr.DVRClientChanged
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.ui.Button
import com.lanrivik.android.ui.PlusMarketingFragment
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.espressoPresent
import com.lanrivik.android.util.sendDiagnostics as uploadDiagnostics
import com.lanrivik.app.R
import lib.rxbus.core.RxBus
import lib.rxbus.core.RxBusUtil

class DvrMissingFragment : Fragment() {
    /**
     * The no-argument Handler posts to the looper of the thread that builds the fragment, which is
     * used to bring discovery callbacks back to that thread.
     */
    private val handler = Handler()

    private fun showButtons() {
        view?.findViewById<Group>(ResourceIds.buttons)?.visibility = View.VISIBLE
        view?.findViewById<ProgressBar>(ResourceIds.progressBar)?.visibility = View.GONE
    }

    private fun showSpinner() {
        // INVISIBLE rather than GONE keeps the buttons' layout space while the spinner shows.
        view?.findViewById<Group>(ResourceIds.buttons)?.visibility = View.INVISIBLE
        view?.findViewById<ProgressBar>(ResourceIds.progressBar)?.visibility = View.VISIBLE
    }

    private fun getMainActivity(): MainActivity {
        // This throws if the fragment is detached or hosted by an activity other than
        // MainActivity.
        return activity as MainActivity
    }

    private fun onDvrClientChanged(event: DVRClientChanged) {
        // view.post runs the refresh on the UI thread whatever thread the bus delivers on, and the
        // call does nothing if the view is gone.
        view?.post { refreshStatusOnView() }
    }

    private fun refreshStatusOnView() {
        refreshStatus()
    }

    private fun onHelpClicked(rootView: View, clicked: View) {
        val context = rootView.context

        // Choices are matched by their label text, so a label edited here must also be edited in
        // the when branches below.
        DialogHelper.showSingleChoiceDialog(
            context,
            "Channels DVR Help",
            null,
            arrayOf("Learn More", "Get Support", "Submit Diagnostics")
        ) { _, opt ->
            when (opt) {
                "Learn More" -> {
                    // The back stack entry lets Back return from the marketing screen to this
                    // fragment, whose onResume then refreshes the status.
                    fragmentManager!!.beginTransaction()
                        .replace(R.id.fragment_container, PlusMarketingFragment())
                        .addToBackStack("marketing")
                        .commit()
                }
                "Get Support" -> {
                    if (ChannelsApp.isTv) {
                        // On TV the support resources are shown as text only, with no links to
                        // open.
                        DialogHelper.showMessageDialog(context, "Get Support", null, "If you're having issues, you can get help from these resources.\n\nEmail us at support@vendor.example or browse our community support at https://community.vendor.example.\n\nYou can also view your account status at https://community.vendor.example/dvr.")
                    } else {
                        DialogHelper.showSingleChoiceDialog(
                            context,
                            "Get Support",
                            "If you're having issues, you can get help from these resources.",
                            arrayOf("Email Us", "Visit Community Site", "Visit Website", "View Account")
                        ) { _, picked ->
                            val url = when (picked) {
                                "Visit Community Site" -> "https://community.vendor.example"
                                "Email Us" -> "mailto://support@vendor.example"
                                "Visit Website" -> "https://vendor.example"
                                else -> "https://community.vendor.example/dvr"
                            }

                            // "View Account" and any unmatched label fall through to the account
                            // page URL.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                }
                "Submit Diagnostics" -> {
                    DialogHelper.showSingleChoiceDialog(
                        context,
                        "Submit Diagnostic Logs",
                        "What are you having a problem with?",
                        arrayOf("Video Player", "Guide Data", "Crash", "Other")
                    ) { _, value ->
                        if (!espressoPresent) {
                            uploadDiagnostics(context, value)
                        }

                        DialogHelper.showSingleChoiceDialog(
                            context,
                            "Diagnostics Uploaded",
                            "Thank you! If you need to follow up, email support@vendor.example or use the community forum.",
                            arrayOf("OK")
                        )
                    }
                }
            }
        }
    }

    private fun onRetryClicked(clicked: View) {
        showSpinner()

        // The discovery callback is posted through handler so the views are changed on that
        // handler's thread.
        DvrDiscovery.refreshDiscovery {
            handler.post {
                showButtons()
                refreshStatus()
            }
        }
    }

    private fun onSupportClicked(rootView: View, clicked: View) {
        showSpinner()

        // The buttons come back whenever the dialog finishes, but the status is checked again only
        // when the dialog reports a change.
        DvrDiscovery.showConnectDialog(rootView, parentFragmentManager) { changed ->
            showButtons()

            if (changed) {
                refreshStatus()
            }
        }
    }

    private fun refreshStatus() {
        // There is nothing to update before onCreateView or after the view is destroyed.
        val view = view ?: return
        val dvrDiscovery = DvrDiscovery

        // install Channels DVR Server
        if (!dvrDiscovery.hasServer) {
            view.findViewById<TextView>(ResourceIds.messageText).text =
                "Your Channels DVR server could not be discovered. Visit the URL below to learn how to download and set it up."
            view.findViewById<TextView>(ResourceIds.url).text = "https://vendor.example/install"
            view.findViewById<Button>(ResourceIds.retryButton).text = "Try Again"
            view.findViewById<Group>(ResourceIds.buttons).visibility = View.VISIBLE
            view.findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.GONE

            return
        }

        // subscription issues
        if (dvrDiscovery.server?.isSubscriptionLocked == true) {
            // "== true" means a null server counts as not locked.
            view.findViewById<TextView>(ResourceIds.messageText).text =
                "Your DVR subscription has expired. Visit this URL in your browser to reactivate it."
            view.findViewById<TextView>(ResourceIds.url).text =
                dvrDiscovery.server?.baseUrl
            view.findViewById<Button>(ResourceIds.retryButton).text = "Try Again"
            view.findViewById<Group>(ResourceIds.buttons).visibility = View.VISIBLE
            view.findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.GONE

            return
        }

        // generic auth/connection issues
        if (dvrDiscovery.isConnected && dvrDiscovery.server?.isAuthValid != true) {
            // "!= true" treats a null server or null auth as invalid, but this branch applies only
            // while connected.
            view.findViewById<TextView>(ResourceIds.messageText).text =
                "There was a problem communicating with Channels DVR. Visit the URL below for more help."
            view.findViewById<TextView>(ResourceIds.url).text = "https://vendor.example/support"
            view.findViewById<Button>(ResourceIds.retryButton).text = "Try Again"
            view.findViewById<Group>(ResourceIds.buttons).visibility = View.VISIBLE
            view.findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.GONE

            return
        }

        // server found but setup not completed
        if (
            dvrDiscovery.hasServer &&
            !dvrDiscovery.isConnected
        ) {
            // Because the first check already returned when there is no server, this branch covers
            // a server that is found but not connected; for example, a found, unconnected server
            // with invalid auth skips the branch above and lands here.
            view.findViewById<TextView>(ResourceIds.messageText).text =
                "Your DVR is not quite set up yet. Visit this URL in your browser to complete it."
            view.findViewById<TextView>(ResourceIds.url).text = dvrDiscovery.server?.baseUrl
            view.findViewById<Button>(ResourceIds.retryButton).text = "Try Again"
            view.findViewById<Group>(ResourceIds.buttons).visibility = View.VISIBLE
            view.findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.GONE

            return
        }

        // Every check passed, so control moves to the main activity and the spinner stays visible
        // in the meantime.
        showSpinner()
        getMainActivity().launch()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dvr_missing, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        RxBus.unregister(this)
    }

    override fun onPause() {
        super.onPause()

        // Unregistering here and registering again in onResume keeps the subscription only while
        // the fragment is resumed.
        RxBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // The subscription is tracked under this fragment, the same object passed to
        // RxBus.unregister in onPause and onDestroy.
        RxBusUtil.track(
            RxBus
                .bus
                .ofType(DVRClientChanged::class.java)
                .subscribe { event: DVRClientChanged -> onDvrClientChanged(event) },
                this
        )

        // Checking on every resume picks up changes made in a browser or on the marketing screen.
        refreshStatus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The help and support handlers get the root view, which they use for its context and for
        // the connect dialog.
        view.findViewById<Button>(ResourceIds.feedbackButton).setOnClickListener { onHelpClicked(view, it) }
        view.findViewById<Button>(ResourceIds.retryButton).setOnClickListener { onRetryClicked(it) }
        view.findViewById<Button>(ResourceIds.supportButton).setOnClickListener { onSupportClicked(view, it) }
    }
}
