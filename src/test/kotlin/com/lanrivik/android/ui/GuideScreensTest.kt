package com.lanrivik.android.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrivik.android.MainActivity
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.waitUntil
import com.lanrivik.stubs.dvr.DvrServerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuideScreensTest {
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun explore(tv: Boolean, tab: String) {
        if (tv) RuntimeEnvironment.setQualifiers("+television")
        val dvr = DvrServerStandIn().start(advertise = false)
        dvr.subscriptionStatus = "active"
        val now = System.currentTimeMillis() / 1000
        try {
            dvr.addChannel("5", "KFIVE")
            dvr.addChannel("7", "KSEVEN", mapOf("Favorite" to true))
            dvr.addAiring("5", "Five News", now - 600, 3600)
            dvr.addAiring("7", "Seven Movie", now - 600, 3600)
            dvr.addAiring("7", "Late Show", now + 3000, 3600)
            AppSettings.manualUrl = dvr.baseUrl
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tab", tab)
            val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            val end = System.currentTimeMillis() + 8000
            while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            println("EXPLORE tv=$tv tab=$tab server=${DvrDiscovery.server} connected=${DvrDiscovery.isConnected}")
            println("FRAGS " + a.supportFragmentManager.fragments.map { f -> f.javaClass.simpleName + "[" + f.childFragmentManager.fragments.map { it.javaClass.simpleName } + "]" })
            println("TEXTS " + texts(a.window.decorView))
        } finally { dvr.stop() }
    }

    @Test fun exploreTvGuide() = explore(true, "guide")
    @Test fun exploreTouch() = explore(false, "guide")
}
