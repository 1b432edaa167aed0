/*
 * Accessibility service that watches remote key presses across the system and maps certain keys to
 * parts of the app. Matching keys open the guide, the DVR library, live TV or a user-set shortcut
 * section. They are consumed so they never reach other handlers. The service lifecycle sets a
 * shared connected flag that isConnected reports.
 */
package com.lanrivik.android

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.lanrivik.android.util.AppSettings

class RemoteButtonAccessibilityService : AccessibilityService() {
    override fun onKeyEvent(event: KeyEvent?): Boolean {
        // Raw code 172 opens the guide tab. Only the key-down opens it, but both down and up are
        // consumed by returning true.
        return if (event?.keyCode == 172) {
            Log.v("RemoteButton", event.toString())
            if (event.action == KeyEvent.ACTION_DOWN) {
                ChannelsApp.launchLeanbackActivity(
                        extras = mapOf("tab" to "guide")
                )
            }
            true
        } else if (event?.keyCode == 173) {
            Log.v("RemoteButton", event.toString())
            if (event.action == KeyEvent.ACTION_DOWN) {
                ChannelsApp.launchLeanbackActivity(
                    extras = mapOf("tab" to "dvr_library")
                )
            }
            true
        } else if (event?.keyCode == KeyEvent.KEYCODE_TV || event?.keyCode == 5124) {
            Log.v("RemoteButton", event.toString())
            if (event.action == KeyEvent.ACTION_DOWN) {
                ChannelsApp.openLiveTv()
            }
            true
        } else if (event?.keyCode == KeyEvent.KEYCODE_F1 || event?.keyCode == KeyEvent.KEYCODE_PROG_BLUE) {
            Log.v("RemoteButton", event.toString())
            if (event.action == KeyEvent.ACTION_DOWN) {
                ChannelsApp.openSection(AppSettings.getRemoteShortcutF1())
            }
            true
        } else if (event?.keyCode == KeyEvent.KEYCODE_F2 || event?.keyCode == KeyEvent.KEYCODE_PROG_RED) {
            Log.v("RemoteButton", event.toString())
            if (event.action == KeyEvent.ACTION_DOWN) {
                ChannelsApp.openSection(AppSettings.getRemoteShortcutF2())
            }
            true
        } else if (event?.keyCode == KeyEvent.KEYCODE_F3 || event?.keyCode == KeyEvent.KEYCODE_PROG_GREEN) {
            Log.v("RemoteButton", event.toString())
            if (event.action == KeyEvent.ACTION_DOWN) {
                ChannelsApp.openSection(AppSettings.getRemoteShortcutF3())
            }
            true
        } else if (event?.keyCode == KeyEvent.KEYCODE_F4 || event?.keyCode == KeyEvent.KEYCODE_PROG_YELLOW) {
            Log.v("RemoteButton", event.toString())
            if (event.action == KeyEvent.ACTION_DOWN) {
                ChannelsApp.openSection(AppSettings.getRemoteShortcutF4())
            }
            true
        } else {
            // A null event or any other key goes to the default handling, which does not consume
            // it here.
            super.onKeyEvent(event)
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }

    override fun onDestroy() {
        super.onDestroy()

        connected = false
    }

    override fun onServiceConnected() {
        super.onServiceConnected()

        connected = true
    }

    companion object {
        /**
         * Kept in the companion so callers can check it without a service instance. It is true
         * between onServiceConnected and onDestroy.
         */
        private var connected = false

        fun isConnected(): Boolean {
            return connected
        }
    }
}
