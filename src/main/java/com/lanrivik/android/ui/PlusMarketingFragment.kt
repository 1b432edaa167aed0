/*
 * Shows a marketing HTML page bundled in the app's assets inside a WebView, which is the
 * fragment's whole view. The WebView is kept in one field, passed the fragment's pause and resume
 * calls, and destroyed when the view goes. The field is cleared in both teardown methods, so
 * onDestroy only destroys a WebView if one is still held.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.lanrivik.app.R

class PlusMarketingFragment: ToolbarFragment() {
  private var webView: WebView? = null

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    setHasOptionsMenu(true)

    return WebView(requireContext()).also {
      it.setBackgroundColor(resources.getColor(R.color.background))
      it.loadUrl("file:///android_asset/marketing/plus-marketing.html")
      this.webView = it
    }
  }

  override fun onDestroy() {
    webView?.destroy()
    webView = null
    super.onDestroy()
  }

  /**
   * The WebView is detached from its parent and destroyed here, since each new view creates its own.
   */
  override fun onDestroyView() {
    val webView = this.webView
    (webView?.parent as? ViewGroup)?.apply {
      webView.let(::removeView)
    }
    webView?.destroy()
    this.webView = null
    super.onDestroyView()
  }

  override fun onPause() {
    super.onPause()
    webView?.onPause()
  }

  override fun onResume() {
    super.onResume()
    webView?.onResume()
    // The toolbar title and flag are set again on every resume, not only when the view is first
    // created.
    setupToolbar("Channels Plus", true)
  }
}
