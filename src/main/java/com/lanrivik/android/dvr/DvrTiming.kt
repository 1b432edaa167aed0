/*
 * Holds top-level DVR helpers: a retention value picked from device flags, an RSA public key
 * parsed from embedded PEM text, and the trash flow. moveToTrash calls confirmTrash, which asks
 * for confirmation only while the recording is on a channel. Once confirmed, the caller's
 * completion receives a closure that shows a one-time trash notice.
 */
@file:JvmName("DvrTiming")

package com.lanrivik.android.dvr

import android.content.Context
import android.util.Base64
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ui.CountFormatter
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.amazon
import com.lanrivik.android.util.ematic
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

/**
 * Uses the smaller value if either device flag is set or long intervals are not supported.
 */
val retentionSeconds: Long =
    if (!amazon && !ematic && ChannelsApp.supportsLongInterval()) 28800L else 14400L

/**
 * Built once; removes the header, footer and newlines so only Base64 is left, then reads the bytes
 * as an X.509 RSA key.
 */
val publicKey: PublicKey = run {
    val pem = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1eAGu0VkWN35spF+xZC+\nhsK7gS6gSaje44nBDuUwaGaYgd467UtNCEkglxKjAPfSAHrutfoJLZFfds7juB0b\nkdRi+gOjVtli6s5Wd3wwy7tfI4Tqq1tQNnwgs85K76T5/VGYHh/43YNBNtra7NZ1\ngWDQHizaj/6obmFWUCzGr6u1WC65zD1MceE0Rzd3xUja6odOlVMFBk4xEva4fgbB\nO1FGWWPMcxTFRDHCVEWjF9T9h14eCrdnHdI1tDhaUHWBW5Ohno48YdqUggO+5Vm4\nekHElRkF7MMk57f+UNlvCXnL6eUHZICzAGBdDjTt1tUJ/yY9hiQ1HfvB6bROlVfc\nqwIDAQAB\n-----END PUBLIC KEY-----"
        .replace("-----BEGIN PUBLIC KEY-----\n", "")
        .replace("-----END PUBLIC KEY-----", "")
        .replace("\n", "")

    val bytes = Base64.decode(pem, Base64.DEFAULT)
    KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(bytes))
}

fun confirmTrash(context: Context, recording: Recording, callback: () -> Unit) {
    // Anything not on a channel skips the dialog and goes ahead at once.
    if (!recording.airing.isScheduledOnChannel) {
        callback()
        return
    }

    val kind = recording.airing.type
    val kindCapitalized = kind.capitalize()
    DialogHelper.showSingleChoiceDialog(
        context,
        "Trash $kindCapitalized",
        "This $kind is currently recording. Are you sure you want to stop recording and put this $kind in the trash?",
        arrayOf("Trash", "Cancel"),
        preselectIndex = 0
    ) { which, _ ->
        // index 0 is the "Trash" button
        if (which == 0) {
            callback()
        }
    }
}

/**
 * A null context does nothing, and a null completion means the notice never shows.
 */
fun moveToTrash(context: Context?, recording: Recording, completion: ((() -> Unit) -> Unit)?) {
    if (context == null) return
    confirmTrash(context, recording) {
        val showWarning = {
            if (!AppSettings.isWarnedAboutTrash) {
                // Uses 1 day when there is no server or no value.
                val numDays = DvrDiscovery.server?.trashKeepDays() ?: 1

                DialogHelper.showMessageDialog(
                    context,
                    "Trash",
                    null,
                    "Your item has been added to the Trash. It will be automatically removed in ${CountFormatter.formatCount(numDays, "day")}. You can restore this item at any time before its scheduled removal."
                )

                // Set after showing, so the notice appears only once.
                AppSettings.setWarnedAboutTrash(true)
            }
        }

        completion?.invoke(showWarning)
    }
}
