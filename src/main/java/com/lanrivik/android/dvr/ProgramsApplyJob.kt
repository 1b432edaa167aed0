package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

/** Job that commits the parsed program-guide map to [Client] on Main. */
internal class ProgramsApplyJob(
    private val json: Map<String, String>?,
    private val dvr: Client,
    private val callback: (() -> Unit)?,
) {
    suspend operator fun invoke() {
        // A null map leaves the existing programs untouched.
        if (json == null) {
            logError(dvr.tag, "Programs error: $json")
        } else {
            // Replaces programs wholesale with a mutable copy.
            dvr.programs = json.toMutableMap()
        }

        // Runs on both outcomes.
        callback?.invoke()
    }
}
