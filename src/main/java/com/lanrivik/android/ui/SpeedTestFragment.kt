package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.lanrivik.android.dvr.DvrDiscovery

class SpeedTestFragment : ToolbarFragment() {

    /**
     * Non-null only between view creation and teardown, so every later use goes through a safe
     * call.
     */
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        P1(true)

        val v = WebView(x1())

        v.settings.javaScriptEnabled = true
        v.loadUrl("${DvrDiscovery.server?.baseUrl}/speedtest?session=${DvrDiscovery.server?.sessionCookie}")

        webView = v

        return v
    }

    override fun C0() {

        // Cleared after destroy so later calls skip the destroyed WebView.
        webView?.destroy()
        webView = null

        super.C0()
    }

    override fun E0() {

        (webView?.parent as? ViewGroup)?.removeView(webView)

        super.E0()
    }

    override fun N0() {
        super.N0()

        webView?.onPause()
    }

    override fun S0() {
        super.S0()

        webView?.onResume()

        setupToolbar("Speed Test", true)
    }
}
