/*
 * Sets the activity window's preferred refresh rate on TV devices when the user's mode-switch
 * setting allows it, and tells callers once the display has settled. Each public entry point reads
 * or writes AppSettings.modeSwitchStyle and then calls applyRefreshRate. That method sets the
 * window attribute and waits for either a change event on the default display or a timeout before
 * running the callback. Whether switching is allowed at all is worked out once, lazily, from the
 * TV flag, modernTv and the locale check.
 */
package com.lanrivik.android.util

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.lanrivik.android.ChannelsApp
import kotlin.jvm.internal.Ref

class DisplayModeManager {
    companion object {
        private const val TAG = "DisplayModeManager"

        private val forced = false

        /**
         * Evaluated only once per process, so a locale change after first use does not change the
         * result.
         */
        private val highRateEnabled by lazy {
            forced || (ChannelsApp.isTv && modernTv && !isFrenchCanadianLocale())
        }

        val isHighRateEnabled: Boolean
            get() = highRateEnabled

        /**
         * With forced false this resolves to 50 Hz.
         */
        private val preferredRefreshRate by lazy {
            if (forced) 30f else 50f
        }

        val preferredRefreshRateValue: Float
            get() = preferredRefreshRate

        @Suppress("NewApi")
        private fun applyRefreshRate(
            activity: Activity?,
            preferredRefreshRate: Float = preferredRefreshRateValue,
            timeoutMillis: Long = 2_000L,
            callback: (() -> Unit)? = null
        ) {
            // Below Android M nothing is changed and the callback runs at once, so callers are not
            // left waiting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                callback?.invoke()
                return
            }

            if (activity == null) return
            val window = activity.window
            val defaultDisplay = activity.windowManager.defaultDisplay

            // When the display already runs at the requested rate, no change event would arrive,
            // so the callback runs now instead of after the timeout.
            if (defaultDisplay.refreshRate == preferredRefreshRate) {
                val attributes = window.attributes
                attributes.preferredRefreshRate = preferredRefreshRate
                window.attributes = attributes
                callback?.invoke()
                return
            }

            logMessage(TAG, "refreshRate: current=${defaultDisplay.refreshRate} available=${defaultDisplay.supportedRefreshRates.toList()}")
            logMessage(TAG, "displayMode: current=${defaultDisplay.mode.modeId} available=${defaultDisplay.supportedModes.toList()}")

            // Shared by the listener and the timeout so the callback runs once, from whichever
            // happens first.
            val done = Ref.BooleanRef()
            val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

            val listener = object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {}
                override fun onDisplayRemoved(displayId: Int) {}

                override fun onDisplayChanged(displayId: Int) {
                    // Ignores change events from displays other than the default one.
                    if (displayId != defaultDisplay.displayId) return

                    logMessage(TAG, "display rate changed: ${defaultDisplay.refreshRate}")
                    displayManager.unregisterDisplayListener(this)
                    done.element = true
                    callback?.invoke()
                }
            }

            // Handler() uses the calling thread's Looper, so the listener and the timeout run on
            // the same thread and the flag needs no locking.
            val handler = Handler()
            displayManager.registerDisplayListener(listener, handler)
            // Stop waiting for a display change once the timeout has passed
            handler.postDelayed({
                if (!done.element) {
                    displayManager.unregisterDisplayListener(listener)
                    done.element = true
                    callback?.invoke()
                }
            }, timeoutMillis)

            // The attribute is set only after the listener is registered, so the change event it
            // causes is not missed.
            val attributes = window.attributes
            attributes.preferredRefreshRate = preferredRefreshRate
            window.attributes = attributes
        }

        fun onAppLaunch(activity: FragmentActivity) {
            // Only the "applaunch" style switches at launch.
            if (AppSettings.modeSwitchStyle == "applaunch" && isHighRateEnabled) {
                applyRefreshRate(activity)
            }
        }

        fun onActivityResumed(activity: FragmentActivity, callback: () -> Unit) {
            // Every style except "off" switches on resume; otherwise the callback runs straight
            // away.
            if (AppSettings.modeSwitchStyle != "off" && isHighRateEnabled) {
                applyRefreshRate(activity, callback = callback)
            } else {
                callback()
            }
        }

        /**
         * Saves the new style, then applies it: "applaunch" requests the preferred rate, and any
         * other value passes 0, which sets no window preference.
         */
        fun setDisplayMode(activity: Activity?, newValue: String) {
            val oldValue = AppSettings.modeSwitchStyle
            AppSettings.modeSwitchStyle = newValue
            if (newValue == "applaunch") {
                applyRefreshRate(activity)
            } else {
                applyRefreshRate(activity, preferredRefreshRate = 0f)
            }
        }
    }
}
