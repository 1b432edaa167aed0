/*
 * Logs each broadcast it receives with its action, and only on TV devices running Android 8.0 or
 * later has the app instance start its on-boot work.
 */
package com.lanrivik.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.lanrivik.android.util.log

class BootedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        log("BootedReceiver", "action: ${intent.action}")

        if (ChannelsApp.isTv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelsApp.instance.startOnBoot()
        }
    }
}
