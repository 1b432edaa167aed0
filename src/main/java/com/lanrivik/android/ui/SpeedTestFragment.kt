/*
 * Shows the DVR server's speed test page in a WebView with JavaScript enabled, passing the session
 * cookie in the query string. The fragment keeps the WebView in a field and forwards pause and
 * resume to it. When the view is torn down, the WebView is detached, destroyed and cleared.
 * onDestroy destroys it only if it is still held.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.lanrivik.android.dvr.DvrDiscovery

class SpeedTestFragment : ToolbarFragment() {

    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        setHasOptionsMenu(true)

        val v = WebView(requireContext())

        v.settings.javaScriptEnabled = true
        // If no server has been discovered, the safe calls put the text "null" into the URL.
        v.loadUrl("${DvrDiscovery.server?.baseUrl}/speedtest?session=${DvrDiscovery.server?.sessionCookie}")

        webView = v

        return v
    }

    override fun onDestroy() {

        webView?.destroy()
        webView = null

        super.onDestroy()
    }

    override fun onDestroyView() {

        (webView?.parent as? ViewGroup)?.removeView(webView)
        webView?.destroy()
        webView = null

        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()

        webView?.onPause()
    }

    override fun onResume() {
        super.onResume()

        webView?.onResume()

        // The toolbar is set up again on every resume.
        setupToolbar("Speed Test", true)
    }
}
