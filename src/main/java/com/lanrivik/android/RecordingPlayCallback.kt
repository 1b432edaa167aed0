/*
 * Handles the choice between a recording and the channel. Option 0 swaps the intent's channel
 * extra for the recording id. Option 1 forwards the intent unchanged. Both pass through the
 * callback with the stored code.
 */
package com.lanrivik.android

import android.content.Intent
import com.lanrivik.android.dvr.Recording

internal class RecordingPlayCallback(
    val intent: Intent,
    val file: Recording?,
    val callback: (intent: Intent, serverCode: Int) -> Unit,
    val code: Int
): (Int, String) -> Unit {
    override fun invoke(which: Int, text: String) {
        when (which) {
            0 -> { // play the recording instead of the channel
                intent.removeExtra("channel")
                // If file is null, the recording extra is stored as null.
                intent.putExtra("recording", file?.recordingId)
                callback(intent, code)
            }
            1 -> {
                callback(intent, code)
            }
        }
    }
}
