/*
 * Shows a six-digit PIN and a QR code fetched by a RemotePinAuthenticator, then confirms remote
 * access once a code arrives and closes itself by popping the back stack. onCreate reads the base
 * URL and a completion callback from the arguments. Each onResume starts a fresh authenticator and
 * subscribes to DVR client changes, and onPause stops the authenticator and drops the
 * subscription. The authenticator's callbacks switch between the loading and content views and
 * report true or false through completion. Any change of DVR client counts as success.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.DVRClientChanged
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.FetchPinResponse
import com.lanrivik.android.dvr.RemotePinAuthenticator
import com.lanrivik.android.dvr.VerifyPinCodeReadyResponse
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.QrCodeGenerator
import com.lanrivik.android.util.logDebug
import com.lanrivik.app.R

class PinAuthenticatorFragment : Fragment() {
    /**
     * Null when there are no arguments or the key is absent; onResume then starts no PIN client
     * and the screen stays on the spinner.
     */
    private var baseUrl: String? = null
    // completion handler
    private var completion: ((Boolean) -> Unit)? = null
    /**
     * At most one authenticator exists at a time; cancelPinRequest stops and clears it before a
     * new one is made.
     */
    private var pinClient: RemotePinAuthenticator? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val context = requireContext()
        val inflater = LayoutInflater.from(context)
        val dialog = inflater.inflate(R.layout.pin_authenticator, container, false)
        // The text is copied into a SpannableString so only the domain part can be colored; if the
        // domain is not found, the text is set back unchanged.
        val linkText = SpannableString(dialog.findViewById<TextView>(ResourceIds.pinLinkText).text)
        val domain = "pin.example"
        val domainStart = linkText.indexOf(domain)
        if (domainStart >= 0)
            linkText.setSpan(ForegroundColorSpan(resources.getColor(R.color.progress_bar)),
                domainStart,
                domainStart + domain.length,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        dialog.findViewById<TextView>(ResourceIds.pinLinkText).text = linkText
        return dialog
    }

    override fun onPause() {
        super.onPause()

        cancelPinRequest()

        // Drops the DVRClientChanged subscription made in onResume, so each resume holds
        // exactly one subscription.
        Bus.unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // Stops any client still left from an earlier resume before starting another.
        cancelPinRequest()

        baseUrl?.let { url ->
            pinClient = RemotePinAuthenticator(baseUrl = url, ::handlePin, ::handleCode, ::handleError)
            pinClient?.retryFetchPin()
        }

        // close when the DVR client changes
        Bus.observe<DVRClientChanged>()
            .subscribe(::onDvrClientChanged)
            .registerInBus(this)
    }

    private fun onDvrClientChanged(evt: DVRClientChanged) {
        // notifySuccess runs on the view's message queue; if the view is already gone, nothing
        // happens.
        view?.post {
            notifySuccess()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The screen starts on the spinner and stays there until handlePin fills in the PIN.
        showLoading()
    }

    fun handlePin(response: FetchPinResponse) {
        logDebug("pin_authenticator", "Got response: ${response.pin}")

        // A response that arrives after the view is destroyed is dropped.
        view?.let { view ->
            val qrView = view.findViewById<ImageView>(ResourceIds.qrCodeImage)
            // The bitmap is sized from the ImageView's layout params, not its measured width,
            // which is still zero before layout; the log line below compares the two.
            val qrCode = QrCodeGenerator.encodeQrCode(response.qrCodeUrl, qrView.getLayoutParams().width, qrView.getLayoutParams().height, resources.getColor(R.color.background),
                resources.getColor(R.color.extra_light_purple), 1)
            logDebug("pin_authenticator", "view.width=${qrView.width} qrcode.width=${qrCode.width}")
            qrView.setImageBitmap(qrCode)

            // The PIN must have at least six characters, one per digit view. For example, "482913"
            // puts "4" in the first view and "3" in the sixth. A shorter PIN makes subSequence
            // throw.
            view.findViewById<TextView>(ResourceIds.pinDigit1).text = response.pin.subSequence(0, 1)
            view.findViewById<TextView>(ResourceIds.pinDigit2).text = response.pin.subSequence(1, 2)
            view.findViewById<TextView>(ResourceIds.pinDigit3).text = response.pin.subSequence(2, 3)
            view.findViewById<TextView>(ResourceIds.pinDigit4).text = response.pin.subSequence(3, 4)
            view.findViewById<TextView>(ResourceIds.pinDigit5).text = response.pin.subSequence(4, 5)
            view.findViewById<TextView>(ResourceIds.pinDigit6).text = response.pin.subSequence(5, 6)

            showContent()
        }
    }

    /**
     * Shows the spinner while access is confirmed. A non-null message is treated as failure even
     * if success is true, and reports false. Success with no message reports true through
     * notifySuccess. Failure with no message reports nothing.
     */
    fun handleCode(response: VerifyPinCodeReadyResponse) {
        val view = view ?: return

        showLoading()

        DvrDiscovery.confirmRemoteAccess(server = response.server, code = response.code) { success, message ->
            if (message != null) {
                view.post {
                    showMessageAndClose(view, message)
                }
                completion?.invoke(false)
            } else if (success) {
                notifySuccess()
            }
        }
    }

    /**
     * The close is posted to the view, but completion fires at once on the calling thread, before
     * the dialog actually closes.
     */
    fun notifySuccess() {
        val view = view ?: return

        view.post {
            closeDialog()
        }
        completion?.invoke(true)
    }

    /**
     * Completion is called with false right away; the error message and the close run later on the
     * view's queue.
     */
    fun handleError(error: Throwable) {
        val view = view ?: return

        view.post {
            showErrorAndClose(view, error)
        }
        completion?.invoke(false)
    }

    /**
     * Hides the PIN content and shows the progress bar; showContent sets the same four views the
     * opposite way. Each lookup is null-checked, so a layout without one of them is tolerated.
     */
    fun showLoading() {
        val view = view ?: return

        view.findViewById<ConstraintLayout>(ResourceIds.pinContainer)?.visibility = View.GONE
        view.findViewById<ImageView>(ResourceIds.contentImage)?.visibility = View.GONE
        view.findViewById<TextView>(ResourceIds.contentLabel)?.visibility = View.GONE
        view.findViewById<ProgressBar>(ResourceIds.loadingProgress)?.visibility = View.VISIBLE
    }

    fun showContent() {
        val view = view ?: return

        view.findViewById<ConstraintLayout>(ResourceIds.pinContainer)?.visibility = View.VISIBLE
        view.findViewById<ImageView>(ResourceIds.contentImage)?.visibility = View.VISIBLE
        view.findViewById<TextView>(ResourceIds.contentLabel)?.visibility = View.VISIBLE
        view.findViewById<ProgressBar>(ResourceIds.loadingProgress)?.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.arguments?.let { bundle ->
            this.baseUrl = bundle.getString("baseUrl")
            // The callback travels inside the arguments bundle; if the stored value is not a
            // function, the safe cast leaves completion null.
            this.completion = bundle.get("completion") as? ((Boolean) -> Unit)
        }

        logDebug("pin_authenticator", "baseUrl: ${this.baseUrl}")
    }

    private fun showMessageAndClose(view: View, message: String?) {
        DvrDiscovery.showAccessFailure(view.context, message)

        // close the dialog
        closeDialog()
    }

    private fun showErrorAndClose(view: View, error: Throwable) {
        DvrDiscovery.showAccessFailure(view.context, error.message)

        // close the dialog on exceptions
        closeDialog()
    }

    /**
     * Can be called repeatedly; it does nothing when no client is running.
     */
    fun cancelPinRequest() {
        pinClient?.stop()
        pinClient = null
    }

    private fun closeDialog() {
        parentFragmentManager.popBackStack()
    }

    companion object Factory {
        /**
         * The base URL put into the arguments comes from the AppSettings key "dvr.pin_url", with a
         * fixed default when that setting is unset.
         */
        fun newInstance(baseUrl: String, completion: (Boolean) -> Unit) = PinAuthenticatorFragment().apply {
            arguments = bundleOf("baseUrl" to AppSettings.getString("dvr.pin_url", "https://support.example"), "completion" to completion)
        }
    }
}
