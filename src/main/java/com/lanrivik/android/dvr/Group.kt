/*
 * Models a DVR recording group that Moshi decodes from JSON, and connects it to playback, settings
 * and the server. The group does not hold its recordings: FileID holds identifiers that are looked
 * up through DvrDiscovery.server each time a list is built, so with no server every list is empty.
 * The per-group flags NewestFirst, IgnoreInUpNext and IgnoreCommercials are edited in an option
 * dialog. They are set locally first, then pushed to the server by saveSettings. Playback is
 * handed to PlayerActivity, ordered by library for this group's ID.
 */
package com.lanrivik.android.dvr

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.ChannelAudience
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.OptionValueItem
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.bytedeco.javacpp.CharPointer
import java.util.Locale

@JsonClass(generateAdapter = true)
data class Group(
    val ID: String,
    var Name: String,
    var SeriesID: String?,
    @NativeString
    @Json(name = "Summary")
    var SummaryValue: CharPointer?,
    var Image: String?,
    var NumUnwatched: Int = 0,
    var Categories: Array<String>?,
    var Genres: Array<String>?,
    var FileID: Array<String> = arrayOf(),
    var Favorited: Boolean = false,
    var FavoritedAt: Long = 0L,
    var CreatedAt: Long = 0L,
    var WatchedAt: Long = 0L,
    var RecordedAt: Long = 0L,
    var ReleaseDate: String? = null,
    @Json(name = "VisibilityMode")
    var visibilityMode: ChannelAudience? = null,
    var UpdatedAt: Long = 0L,

    var NewestFirst: Boolean = false,
    var IgnoreCommercials: Boolean = false,
    var IgnoreInUpNext: Boolean = false
) {
    /**
     * Reads the native string behind SummaryValue, and gives an empty string when there is none.
     */
    val summaryText: String
        get() = SummaryValue?.string ?: ""

    /**
     * ID escaped with Uri.encode for use inside a URI.
     */
    val encodedId: String
        get() = Uri.encode(ID)

    fun isKidsMode(): Boolean {
        return visibilityMode == ChannelAudience.KIDS || visibilityMode == ChannelAudience.BOTH
    }

    fun hasNewestAiring(): Boolean {
        // recordings is sorted by createdAt with the largest first, so this checks the most
        // recently created recording; an empty group falls back to the ID check alone.
        return recordings.firstOrNull()?.airing?.isMovie ?: false || ID.contains("MV")
    }

    fun isMoviesGroup(): Boolean {
        return ID == "movies"
    }

    fun isNews(): Boolean {
        return Genres?.contains("News") ?: false
    }

    fun isSportsEvent(): Boolean {
        return Genres?.contains("Sports event") ?: false
    }

    fun updateFrom(o: Group) {
        // Copies only from a group with the same ID; any other group leaves this one untouched. ID
        // and CreatedAt are kept as they are.
        if (ID != o.ID) return
        Name = o.Name
        SeriesID = o.SeriesID
        SummaryValue = o.SummaryValue
        Image = o.Image
        NumUnwatched = o.NumUnwatched
        Categories = o.Categories
        Genres = o.Genres
        FileID = o.FileID
        WatchedAt = o.WatchedAt
        RecordedAt = o.RecordedAt
        ReleaseDate = o.ReleaseDate
        Favorited = o.Favorited
        FavoritedAt = o.FavoritedAt
        visibilityMode = o.visibilityMode
        UpdatedAt = o.UpdatedAt
        NewestFirst = o.NewestFirst
        IgnoreCommercials = o.IgnoreCommercials
        IgnoreInUpNext = o.IgnoreInUpNext
    }

    fun play(context: Context,
             startWithRecording: String? = null,
             shuffle: Boolean = false,
             callback: (Intent, Int) -> Unit = { intent, _ ->
                 context.startActivity(intent)
             }) {
        // If showing in pip and the requested recording is already playing, relaunch the player.
        // Picture-in-picture mode is only available on Android 7+.
        if (Build.VERSION.SDK_INT >= 24) {
            // The running player is reused only when it is in picture-in-picture and already shows
            // the requested recording; a null startWithRecording always starts fresh playback.
            ChannelsApp.playerActivity?.let { playerActivity ->
                if (playerActivity.isInPictureInPictureMode &&
                    startWithRecording != null &&
                    startWithRecording == playerActivity.currentRecording?.recordingId) {
                    playerActivity.relaunchAfterPip()
                    return
                }
            }
        }

        // With the default callback the intent is started through context and the Int argument is
        // ignored.
        PlayerActivity.startPlayback(
            context,
            PlayerActivity.Companion.PlaybackOrder.ByLibrary(
                this.ID,
                startWithRecording = startWithRecording,
                shuffle = shuffle
            ),
            callback
        )
    }

    fun showOptions(context: Context, showOptionsTitle: String) {
        // Each option's current label comes from its flag, so the dialog opens on the saved
        // choice.
        val watchOrder = OptionValueItem(
            "Watch Order",
            "Choose which order you want to watch this show.",
            if (NewestFirst) "Newest First" else "Oldest First",
            listOf("Newest First", "Oldest First")
        )
        val upNext = OptionValueItem(
            "Up Next",
            "Choose if this show should show up in Up Next.",
            if (IgnoreInUpNext) "Hide from Up Next" else "Show in Up Next",
            listOf("Show in Up Next", "Hide from Up Next")
        )
        val commercials = OptionValueItem(
            "Commercials",
            "Choose if this show should detect commercials.",
            if (IgnoreCommercials) "Skip Detection" else "Detect Commercials",
            listOf("Detect Commercials", "Skip Detection")
        )
        DialogHelper.showOptionDialog(context, showOptionsTitle, Name, listOf(watchOrder, upNext, commercials)) {
            // Each chosen label is turned back into a flag by string equality, so any label other
            // than the one listed for true clears the flag. Settings are saved after every
            // selection, even for an unmatched name.
            when (it.name) {
                "Watch Order" -> {
                    NewestFirst = it.value == "Newest First"
                }

                "Up Next" -> {
                    IgnoreInUpNext = it.value == "Hide from Up Next"
                }

                "Commercials" -> {
                    IgnoreCommercials = it.value == "Skip Detection"
                }
            }
            saveSettings()
        }
    }

    fun saveSettings(callback: (() -> Unit)? = null) {
        // All three flags are sent together, whichever one changed.
        val settings = mapOf(
            "NewestFirst" to NewestFirst,
            "IgnoreCommercials" to IgnoreCommercials,
            "IgnoreInUpNext" to IgnoreInUpNext
        )
        // With no discovered server nothing is sent and the callback is never invoked.
        DvrDiscovery.server?.updateGroup(this, settings, callback)
    }

    fun setVisibilityMode(mode: ChannelAudience, callback: (() -> Unit)? = null) {
        // When the mode is unchanged there is no server call, but the callback still runs so
        // callers can continue.
        if (mode == visibilityMode) {
            callback?.invoke()
            return
        }

        // The field is set before the server request is made.
        this.visibilityMode = mode
        DvrDiscovery.server?.setGroupVisibility(this, mode, callback)
    }

    fun getOrderedRecordings(forAutoPlay: Boolean = false): List<Recording> {
        // FileIDs the server cannot resolve are dropped.
        val items = FileID.mapNotNull { DvrDiscovery.server?.findRecording(it) }

        // Sorts ascending by season number, then episode number, then original date, then
        // createdAt, with null keys first.
        val sorted = items.sortedWith(
            compareBy(AiringNumberKey, AiringDateKey, AiringSeasonKey, RecordingTimestampKey)
        )

        // Reverse for newest-first order.
        val ordered = if ((forAutoPlay && NewestFirst) || (!forAutoPlay && isOrderNewestFirst())) sorted.reversed() else sorted
        // Recordings with a season number come before those without one.
        val (episodes, specials) = ordered.partition { it.airing.seasonNumber != 0 }
        return episodes + specials
    }

    fun getUnwatchedRecordings() = recordings.filterNot { it.watched }

    /**
     * Two groups are equal when their IDs match, whatever their other fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Group) return false
        return ID == other.ID
    }

    /**
     * Resolved again on every read, and ordered by createdAt with the largest first.
     */
    val recordings: List<Recording>
        get() = FileID.mapNotNull { DvrDiscovery.server?.findRecording(it) }.sortedWith(RecordedAtDescComparator)

    /**
     * First rule whose seriesId equals SeriesID, or null when none matches.
     */
    fun findRule(): Rule? = DvrDiscovery.server!!.rules.values.firstOrNull { it.seriesId == SeriesID }

    /**
     * An ID such as "42" hashes to 42; a non-numeric ID uses its string hash. In both cases equal
     * IDs give equal hashes.
     */
    override fun hashCode(): Int = ID.toIntOrNull() ?: ID.hashCode()

    val sortName: String
        get() {
            // Removes every match of ArticlePattern.articlePattern from Name and lowercases the
            // result in the default locale.
            return ArticlePattern.articlePattern.replace(Name, "").lowercase(Locale.getDefault())
        }

    private object AiringNumberKey: Function1<Recording, Comparable<Int>?> {
        override fun invoke(recording: Recording): Comparable<Int>? {
            return recording.airing.seasonNumber
        }
    }

    private object AiringDateKey: Function1<Recording, Comparable<Long>?> {
        override fun invoke(recording: Recording): Comparable<Long>? {
            return recording.airing.episodeNumber
        }
    }

    private object AiringSeasonKey: Function1<Recording, Comparable<String>?> {
        override fun invoke(recording: Recording): Comparable<String>? {
            return recording.airing.originalDate
        }
    }

    private object RecordingTimestampKey: Function1<Recording, Comparable<Long>?> {
        override fun invoke(recording: Recording): Comparable<Long> {
            return recording.createdAt
        }
    }

    /**
     * Swapping the arguments to compareValues orders recordings by createdAt with the largest
     * first.
     */
    object RecordedAtDescComparator: Comparator<Recording> {
        override fun compare(lhs: Recording, rhs: Recording): Int {
            return compareValues(rhs.createdAt, lhs.createdAt)
        }
    }

    fun isChildren(): Boolean {
        return Genres?.contains("Children") ?: false
    }

    fun isOrderNewestFirst(): Boolean {
        // Returns `true` if shows should play newest first. This will be true if:
        //  - `NewestFirst` is `true`.
        //  - `airingOrder` is `newest`.
        return NewestFirst || AppSettings.airingOrder == "newest"
    }
}
