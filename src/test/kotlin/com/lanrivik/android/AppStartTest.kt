/*
 * Robolectric tests that start MainActivity from an explicit intent and check which fragment it
 * adds under the tag "main". With the television qualifier that is MainTvFragment, which connects
 * to the DVR address saved in AppSettings.manualUrl; without it, MainTouchFragment.
 */
package com.lanrivik.android

import android.content.Intent
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.ui.MainTouchFragment
import com.lanrivik.android.ui.MainTvFragment
import com.lanrivik.android.util.AppSettings
import com.lanrivik.stubs.dvr.DvrServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private fun start(): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The main fragment is added asynchronously after setup, so this polls until it exists.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("main") != null }
        return activity
    }

    @Test
    fun onTvTheAppStartsFromTheManifestAndConnectsToTheSavedDvr() {
        // Set before the activity is built so that its resources resolve as a TV.
        RuntimeEnvironment.setQualifiers("+television")
        val dvr = DvrServerStandIn().start(advertise = false)
        try {
            AppSettings.manualUrl = dvr.baseUrl
            val activity = start()
            assertTrue(RuntimeEnvironment.getApplication() is ChannelsApp)
            assertTrue(activity.supportFragmentManager.findFragmentByTag("main") is MainTvFragment)
            waitUntil { DvrDiscovery.server?.isDvrEnabled == true }
            assertEquals(dvr.baseUrl, DvrDiscovery.server!!.baseUrl)
        } finally {
            // Stops the server even if an assertion fails.
            dvr.stop()
        }
    }

    @Test
    fun onTouchTheTouchScreenOpens() {
        val activity = start()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("main") is MainTouchFragment)
    }
}
