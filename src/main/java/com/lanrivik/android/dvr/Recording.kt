/*
 * Holds one DVR recording as decoded from the server's JSON, and derives display text, durations,
 * resume points and playback links from its fields and its airing. Changes such as visibility,
 * favorite, watched and delete go through the shared discovered server; only visibility also
 * updates the local field first. Playback goes to an external app for stream-link files, to an
 * open picture-in-picture player on API 24+, or otherwise to a new player start. Identity is the
 * recording ID alone, which lets copyFrom refresh an existing instance in place.
 */
package com.lanrivik.android.dvr

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.util.ChannelAudience
import com.lanrivik.android.util.getNowMillis as currentTimeMillis
import com.lanrivik.android.util.friendlyDate
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Arrays
import java.util.Date
import kotlin.math.ceil

@JsonClass(generateAdapter = true)
data class Recording(
    @Json(name = "ID") val recordingId: String,
    @Json(name = "JobID") var jobId: String? = null,
    @Json(name = "RuleID") var ruleId: String? = null,
    @Json(name = "GroupID") var groupId: String,
    @Json(name = "Path") val path: String,
    @Json(name = "CreatedAt") val createdAt: Long = 0,
    @Json(name = "UpdatedAt") var updatedAt: Long = 0,
    @Json(name = "PlayedAt") var playedAt: Long = 0,
    @Json(name = "Watched") var watched: Boolean = false,
    @Json(name = "Deleted") var deleted: Boolean = false,
    @Json(name = "DeletedAt") var deletedAt: Long = 0,
    @Json(name = "DeleteScheduledFor") var deleteScheduledFor: Long?,
    @Json(name = "PlaybackTime") var playbackTime: Int = 0,
    @Json(name = "Duration") var durationValue: Double?,
    @Json(name = "Commercials") var commercials: Array<Double>?,
    @Json(name = "CommercialsVerified") var commercialsVerified: Boolean = false,
    @Json(name = "CommercialsEdited") var commercialsEdited: Boolean = false,
    @Json(name = "Processed") var processed: Boolean = false,
    @Json(name = "ImportPath") var importPath: String? = null,
    @Json(name = "StreamLinks") var streamLinks: Array<String>? = null,
    @Json(name = "Favorited") var favorited: Boolean = false,
    @Json(name = "FavoritedAt") var favoritedAt: Long = 0,
    @Json(name = "Locked") var locked: Boolean = false,
    @Json(name = "VisibilityMode") var visibilityMode: ChannelAudience? = null,
    @Json(name = "Corrupted") var corrupted: Boolean = false,
    @Json(name = "Cancelled") var cancelled: Boolean = false,
    @Json(name = "Delayed") var delayed: Boolean = false,
    @Json(name = "Extras") var extras: Array<Extra>? = null,
    @Json(name = "Airing") val airing: Airing,
) {
    // An unchanged mode skips the server and runs the callback at once; with no discovered server
    // the callback never runs, though the local field has already changed.
    fun setVisibilityMode(mode: ChannelAudience, callback: (() -> Unit)? = null) {
        if (mode == visibilityMode) { callback?.invoke(); return }
        visibilityMode = mode
        DvrDiscovery.server?.setRecordingVisibility(this, mode, callback)
    }

    // createdAt is in seconds, so it is scaled to milliseconds for Date.
    val createdAtText: String get() = friendlyDate(Date(createdAt * 1000))

    // Integer division truncates, so 3599 seconds shows as "59 min".
    val durationText: String get() {
        val min = duration / 60
        return "$min min"
    }

    val commercialCount: Int get() = commercials?.size ?: 0

    // A stream-link file plays its first stream link, or yields null when there are none; all
    // other recordings use the app's own play URI.
    val playbackUri: Uri? get() = if (isStrmLink) {
        streamLinks?.firstOrNull()?.let { Uri.parse(it) }
    } else {
        Uri.parse("channels://com.lanrivik.app/play/recording/$recordingId")
    }

    val hasPlayedAt: Boolean get() = playedAt > 0

    // Requires a discovered server; the !! throws when there is none.
    val previewUrl: String get() = "${DvrDiscovery.server!!.baseUrl}/dvr/files/$recordingId/preview.jpg"

    // Example: playbackTime 900 of duration 1800 gives 50; watched forces 100, and zero duration
    // avoids dividing by zero.
    val playbackPercent: Int get() =
        if (watched) 100
        else if (duration == 0L) 0
        else (playbackTime * 100 / duration).toInt()

    val group get() = DvrDiscovery.server?.groups?.get(groupId)

    // Null and 0 both mean nothing is scheduled. The timestamp is compared in milliseconds, so 36
    // hours ahead is 1.5 days, which ceil makes 2 and shows as "in 2 days"; a past time shows
    // "today".
    val deleteScheduleText: String? get() = deleteScheduledFor?.let {
        if (it == 0L) return@let null
        val daysleft = ceil((it - currentTimeMillis()) / (1000.0 * 60 * 60 * 24)).toInt()
        val fmt = when {
            daysleft <= 0 -> "today"
            daysleft == 1 -> "tomorrow"
            else -> "in $daysleft days"
        }
        "Scheduled to be removed $fmt."
    }

    val isDeletable get() = !isMovie && !airing.isScheduledOnChannel
    val isImported get() = !importPath.isNullOrBlank()
    val isMovie get() = groupId == "movies"
    val isStrmLink get() = path.endsWith(".strmlnk")

    val hasCommercialInfo: Boolean get() = commercialsVerified || commercialsEdited
    // True when the last marker lies within 2 seconds of the end, e.g. 1799 with duration 1800.
    val isLastCommercialAtEnd: Boolean get() = commercials?.last()?.let { it + 2 > duration } ?: false

    // A positive server duration is truncated to whole seconds. Otherwise a recording still on air
    // uses elapsed seconds since creation. A late start shortens the airing length: time 1000,
    // duration 3600, createdAt 1300 gives 3300.
    val duration: Long get() {
        return durationValue?.takeIf { it > 0 }?.toLong() ?: run {
            if (airing.isScheduledOnChannel) currentTimeMillis() / 1000 - createdAt
            else if (createdAt > airing.time && airing.time != 0L) airing.duration - (createdAt - airing.time)
            else airing.duration.toLong()
        }
    }

    val status: StatusMessage? get() = when {
        corrupted -> StatusMessage.Error("Recording was interrupted")
        cancelled -> StatusMessage.Warning("Recording was stopped early")
        delayed -> StatusMessage.Warning("Recording was started late")
        else -> null
    }

    // With verified or edited markers ending at the end, resume at the second-to-last marker:
    // [300, 600, 1200, 1799] gives 1200. Otherwise it falls back to the full duration.
    val resumePosition: Double? get() = if (commercialCount > 1 && hasCommercialInfo && isLastCommercialAtEnd) commercials?.get(commercialCount - 2) else duration.toDouble()

    // The URL ends in the extra's type segment, so it is "…/extras/subtitle/".
    val subtitlePath: String? get() {
        val sub = extras?.firstOrNull { it.Type == "subtitle" } ?: return null
        val server = DvrDiscovery.server!!
        return "${server.baseUrl}/dvr/files/$recordingId/extras/${sub.Type}/"
    }

    val trailerPath: String? get() {
        val trailer = extras?.firstOrNull { it.Type == "trailer" } ?: return null
        val server = DvrDiscovery.server!!
        return "${server.baseUrl}/dvr/files/$recordingId/extras/${trailer.Type}/"
    }

    // An imported path "Library/Show/ep.mpg" gives "Library"; a path with no slash gives
    // "Imported".
    val sourceLabel get() = if (isImported) path.split("/").let { if (it.size > 1) it.first() else "Imported" } else "Recorded"
    val isChildren get() = airing.linkedGenres?.contains("Children") ?: false

    fun deleteRecording(callback: (() -> Unit)? = null) {
        DvrDiscovery.server?.deleteRecording(this, callback)
    }

    fun setFavorited(favorited: Boolean, callback: (() -> Unit)? = null) {
        DvrDiscovery.server?.setRecordingFavorite(this, favorited, callback)
    }

    fun markWatched(watched: Boolean) {
        DvrDiscovery.server?.setRecordingWatched(this, watched)
    }

    // A different ID makes this a no-op. Only mutable fields are refreshed, and playedAt and
    // favoritedAt are left as they were.
    fun copyFrom(o: Recording) {
        if (recordingId != o.recordingId) return

        jobId = o.jobId
        ruleId = o.ruleId
        groupId = o.groupId
        updatedAt = o.updatedAt
        watched = o.watched
        deleted = o.deleted
        deletedAt = o.deletedAt
        deleteScheduledFor = o.deleteScheduledFor
        playbackTime = o.playbackTime
        durationValue = o.durationValue
        commercials = o.commercials
        commercialsEdited = o.commercialsEdited
        commercialsVerified = o.commercialsVerified
        processed = o.processed
        importPath = o.importPath
        streamLinks = o.streamLinks
        favorited = o.favorited
        locked = o.locked
        corrupted = o.corrupted
        cancelled = o.cancelled
        delayed = o.delayed
        extras = o.extras
        visibilityMode = o.visibilityMode
    }

    // The first stream link's scheme and host are rewritten before launch, and hosts ending in
    // amazon.com are rebuilt around the link's last path segment. NEW_TASK lets a non-Activity
    // context start the intent, and when no app handles it, nothing happens.
    fun playInExternalApp(context: Context) {
        streamLinks?.firstOrNull()?.let { str ->
            val url = str
                .replace("nflx://", "http://")
                .replace("movies.netflix.com", "www.netflix.com")
            var uri = Uri.parse(url)
            if (uri.host?.endsWith("amazon.com") == true) {
                uri = Uri.parse("https://watch.amazon.com/watch?asin=${uri.pathSegments.last()}")
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (uri.host?.endsWith("netflix.com") == true) intent.putExtra("source", "30")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            try {
                context.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
            }
        }
    }

    // The default callback just starts the intent and ignores the Int.
    fun play(context: Context, callback: (Intent, Int) -> Unit = { intent, _ -> context.startActivity(intent) }) {
        if (isStrmLink) {
            playInExternalApp(context)
            return
        }
        // isInPictureInPictureMode exists only from API 24, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val player = ChannelsApp.playerActivity
            // A player already in picture-in-picture is reused rather than starting a second one:
            // the same recording brings it back to full screen, and another recording replaces its
            // content.
            if (player != null && player.isInPictureInPictureMode) {
                if (player.currentRecording?.recordingId == recordingId) {
                    player.relaunchAfterPip()
                } else {
                    player.openRecordingInPlayer(this)
                }
                return
            }
        }

        PlayerActivity.startPlayback(context, PlayerActivity.Companion.PlaybackOrder.ByRecording(recordingId), callback)
    }

    // Equality ignores every field but the ID, so two snapshots of one recording match before and
    // after copyFrom.
    override fun equals(other: Any?): Boolean {
        return if (other !is Recording) false
        else recordingId == other.recordingId
    }

    // Parses the ID as an Int, so IDs must be decimal integer strings; hashing only the ID keeps
    // it consistent with equals.
    override fun hashCode(): Int {
        return recordingId.toInt()
    }

    // Arrays.toString prints array contents, where plain interpolation would print only array
    // identities.
    override fun toString(): String {
        return "Recording(ID=$recordingId, JobID=$jobId, RuleID=$ruleId, GroupID=$groupId, Path=$path" +
            ", CreatedAt=$createdAt, UpdatedAt=$updatedAt, PlayedAt=$playedAt, Watched=$watched, Deleted=$deleted" +
            ", DeletedAt=$deletedAt, DeleteScheduledFor=$deleteScheduledFor, PlaybackTime=$playbackTime, Duration=$durationValue" +
            ", Commercials=${Arrays.toString(commercials)}, CommercialsVerified=$commercialsVerified, CommercialsEdited=$commercialsEdited" +
            ", Processed=$processed, ImportPath=$importPath, StreamLinks=${Arrays.toString(streamLinks)}, Favorited=$favorited" +
            ", FavoritedAt=$favoritedAt, Locked=$locked, visibilityMode=$visibilityMode, Corrupted=$corrupted" +
            ", Cancelled=$cancelled, Delayed=$delayed, Extras=${Arrays.toString(extras)}, Airing=$airing)"
    }
}
