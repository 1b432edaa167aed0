/*
 * Holds one recording job as read from JSON, together with the airing it covers. The recording
 * window runs from startTime for duration, and the airing has its own time and duration. The
 * padding before and after the airing is worked out from these values and is changed by rewriting
 * startTime and duration. Identity is the job id alone, and updateFrom copies every other field
 * from a newer copy that has the same id.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Job(
        @Json(name = "ID") val jobId: String,
        @Json(name = "Name") var name: String,
        @Json(name = "Time") var startTime: Long,
        @Json(name = "Duration") private var duration: Int,
        @Json(name = "Channels") var channels: Array<String>,
        @Json(name = "Channel") var channel: String?,
        @Json(name = "RuleID") var ruleId: String = "",
        @Json(name = "Serial") var serial: Double = 0.0,
        @Json(name = "FileID") var fileId: String = "",
        @Json(name = "Skipped") private var skipped: Boolean = false,
        @Json(name = "Failed") private var failed: Boolean = false,
        @Json(name = "Error") var error: String = "",
        @Json(name = "Airing") var airing: Airing,
        @Json(name = "UpdatedAt") var updatedAt: Long = 0
) {

    fun isFailed(): Boolean {
        return failed
    }

    fun isSkipped(): Boolean {
        return skipped
    }

    fun getDuration(): Int {
        return duration
    }

    fun getErrorMessage(): String {
        // Two known error strings are reworded for display; any other value passes through
        // unchanged.
        return when (error) {
            "program already started" -> "Program had already started"
            "program missed" -> "Program was already completed"
            else -> error
        }
    }

    /**
     * Start padding is how far the recording begins before the airing. For example, startTime 1000
     * and airing.time 1060 give 60. The Long difference is narrowed to Int.
     */
    fun getElapsed(): Int {
        return (airing.time - startTime).toInt()
    }

    /**
     * End padding is what is left after the airing ends. For example, duration 3720,
     * airing.duration 3600 and elapsed 60 give 60.
     */
    fun getUnusedDuration(): Int = duration - airing.duration - getElapsed()

    fun getLaterStatus(): PaddingSetting {
        return PaddingSetting(getUnusedDuration(), "later")
    }

    fun getElapsedStatus(): PaddingSetting {
        return PaddingSetting(getElapsed())
    }

    /**
     * Equality uses only jobId, so a refreshed copy of the same job matches the old one; hashCode
     * follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Job

        if (jobId != other.jobId) return false

        return true
    }

    override fun hashCode(): Int {
        return jobId.hashCode()
    }

    fun updateFrom(o: Job) {
        // A job with a different id is left untouched.
        if (this.jobId != o.jobId) return
        this.name = o.name
        this.startTime = o.startTime
        this.duration = o.duration
        this.channels = o.channels
        this.channel = o.channel
        this.ruleId = o.ruleId
        this.serial = o.serial
        this.fileId = o.fileId
        this.skipped = o.skipped
        this.failed = o.failed
        this.error = o.error
        this.airing = o.airing
        this.updatedAt = o.updatedAt
    }

    fun setDuration(value: Int) {
        // Replaces the end padding with value and keeps the start padding.
        duration = airing.duration + getElapsed() + value
    }

    fun setStartOffset(value: Int) {
        // Duration is computed before startTime moves, because getUnusedDuration reads the current
        // startTime. In the reverse order the old end padding would not be kept.
        duration = airing.duration + value + getUnusedDuration()
        startTime = airing.time - value
    }

    override fun toString(): String {
        return "Job(ID=$jobId, Name=$name, Time=$startTime, Duration=$duration, Channels=${channels.contentToString()}, Channel=$channel, RuleID=$ruleId, Serial=$serial, FileID=$fileId, Skipped=$skipped, Failed=$failed, Error=$error, Airing=$airing, UpdatedAt=$updatedAt)"
    }
}
