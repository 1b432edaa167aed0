/*
 * Models one guide airing, a programme slot with a start time and duration in seconds, that is
 * decoded from JSON by Moshi and passed between Android components as a Parcelable. Most members
 * are computed properties: some classify the airing from its source, categories, genres and tags,
 * and others build display strings from the shared date formats in the companion. Job, recording
 * and rule lookups go through `DvrDiscovery.server`, keyed by `idParts`, which splits the server's
 * entry for `programID`. Summaries and the raw payload stay in native `CharPointer` memory and
 * become Strings only when read. `writeToParcel` and `ParcelCreator` must keep the same field
 * order.
 */
package com.lanrivik.android.dvr

import android.os.Parcel
import android.os.Parcelable
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.friendlyDate as friendlyDateText
import com.lanrivik.android.util.friendlyDate as friendlyTimeText
import com.lanrivik.android.util.getNowMillis
import com.lanrivik.android.util.rewriteTmsImageUrl
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.bytedeco.javacpp.CharPointer
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@JsonClass(generateAdapter = true)
class Airing(
    @InternedString @Json(name="Source") val source: String,
    @InternedString @Json(name="Channel") val channel: String?,
    @InternedArray @Json(name="Channels") val channels: Array<String>? = null,

    @Json(name="SeriesID") val seriesID: String? = null,
    @Json(name="ProgramID") val programID: String? = null,
    @Json(name="OriginalDate") val originalDate: String? = null,

    @Json(name="Time") val time: Long = 0,
    @Json(name="Duration") val duration: Int,

    @Json(name="Title") val title: String,
    @Json(name="EpisodeTitle") val episodeTitle: String? = null,
    @Json(name="EventTitle") val eventTitle: String? = null,

    @NativeString @Json(name="Summary") internal val summaryValue: CharPointer?,
    @NativeString @Json(name="FullSummary") internal val fullSummaryValue: CharPointer? = null,
    @Json(name="Image") val imageURL: String?,

    @InternedArray @Json(name="TeamIDs") val teamIDs: Array<String>? = null,
    @Json(name="SeasonNumber") val seasonNumber: Int = 0,
    @Json(name="EpisodeNumber") val episodeNumber: Long = 0,

    @InternedArray @Json(name="Categories") val categories: Array<String>? = null,
    @InternedArray @Json(name="Genres") internal val genres: Array<String>? = null,
    @InternedArray @Json(name="Tags") val tags: Array<String>? = null,
    @Json(name="Directors") val directors: Array<String>? = null,
    @Json(name="Cast") val cast: Array<String>? = null,
    @Json(name="ReleaseYear") val releaseYear: Int? = null,
    @Json(name="QualityRating") val qualityRatingValue: Double? = null,
    @RawJson @Json(name="Raw") internal val raw: CharPointer? = null
) : Parcelable {
    // Movie wins over sports event, so an airing in both "Movies" and "Sports event" categories
    // reports "movie".
    val type: String get() =
        if (isMovie) "movie"
        else if (isSportsEvent) "event"
        else "episode"

    // Yields a value only for "tms" airings that carry raw data. The raw JSON is parsed again on
    // every access and its "program" object is returned.
    private val tmsProgram : JsonObject? get() =
        raw?.let {
            if (source == "tms") {
                JsonParser.parseString(rawJson)
                    ?.asJsonObject
                    ?.get("program")
                    ?.asJsonObject
            }
            else null
        }

    val isTmsOrXmlTv: Boolean get() = source == "tms" || source.startsWith("xmltv:")

    // Both numbers must be positive, so season 0 with episode 5 yields null rather than "5".
    val episodeNumberString: String? get() =
        if (seasonNumber > 0 && episodeNumber > 0)
            episodeNumber.toString()
        else null

    val seasonNumberString: String? get() =
        if (seasonNumber > 0) seasonNumber.toString()
        else null

    // Both operands are seconds, so time 1000 with duration 1800 ends at 2800.
    val endTime: Long get() = time + duration

    // Guide data from "sd" keeps the genre in categories, while every other source uses genres.
    val hasDramaGenre : Boolean get() =
        (if (source == "sd") categories else genres)?.contains("Drama") == true

    // Returns the first server rule whose series id equals this airing's seriesID, or null when no
    // server is known.
    val rule : Rule? get() =
        DvrDiscovery.server
            ?.rules
            ?.values
            ?.let { rules -> rules.firstOrNull { it.seriesId == seriesID } }

    val isKids: Boolean get() =
        if (source == "sd") categories?.contains("Kids") == true
        else genres?.contains("Children") == true

    // A job found by id still has to start at this airing's time; otherwise any job with the same
    // start and a matching channel, either its own or one in its channels list, is accepted.
    val job : Job? get() {
        val id = idParts?.second ?: return null
        return DvrDiscovery.server?.jobs?.get(id)
            ?.takeIf {
                // the job found by id must start at this airing's time
                it.airing.time == this.time
            }
            ?: // otherwise search jobs for one with the same time and channel
            DvrDiscovery.server?.jobs?.values?.firstOrNull {
                it.airing.time == this.time &&
                        (it.channel == this.channel || it.channels?.contains(this.channel) == true)
            }
    }

    val recording: Recording? get() {
        // The prefix of the program entry picks the lookup: "recording" goes through the matching
        // job's fileId, "recorded" uses the id part directly, and anything else yields null.
        val (prefix, id) = idParts ?: return null

        return if (prefix == "recording") {
            DvrDiscovery.server?.recordings?.get(job?.fileId ?: return null)
        } else if (prefix == "recorded") {
            DvrDiscovery.server?.recordings?.get(id)
        } else {
            null
        }
    }

    // Only "virtual/" sources apply; the text after "virtual/file/" is used as the recording key.
    val recordingForVirtualFile: Recording? get() =
        if (isVirtual) {
            DvrDiscovery.server?.findRecording(source.removePrefix("virtual/file/"))
        } else null

    // `now` must be in the same unit as `time`. Example: time 1000, duration 1800, now 1600 gives
    // 1800 − 600 = 1200; outside the window the full duration comes back.
    fun getRemainingDuration(now: Long): Int {
        return if (time <= now && time + duration >= now)
            duration - (now - time).toInt()
        else
            duration
    }

    // Here `now` is in milliseconds and the difference is divided into whole minutes. Example:
    // time 1000, now 820000 gives (1000 − 820) / 60 = 3, so "In 3 minutes"; less than 3, including
    // a start already past, gives "Up Next".
    fun getUpNextLabel(now: Long = getNowMillis(true)): String {
        val secondsUntilStart = (time - now / 1000) / 60
        return if (secondsUntilStart < 3)
            "Up Next"
        else
            "In $secondsUntilStart minutes"
    }

    // Converts the native summary to a String on every call; `summaryPointer` hands out the
    // pointer without converting.
    fun getSummary(): String? = summaryValue?.string

    val summaryPointer: CharPointer? get() = summaryValue

    val fullSummaryText: String? get() = fullSummaryValue?.string

    val fullSummaryPointer: CharPointer? get() = fullSummaryValue

    // Prefers the full summary, then the TMS longDescription, then the short summary. A JSON null
    // longDescription counts as none.
    val longSummary: String? get() =
        fullSummaryText ?: tmsProgram?.get("longDescription")?.takeUnless { it.isJsonNull }?.asString ?: getSummary()

    // Exposes the native raw payload unconverted; `rawJson` is the String form used by
    // `tmsProgram`.
    val rawPointer: CharPointer? get() = raw

    private val rawJson: String? get() = raw?.string

    private val nowSeconds: Long get() {
        return getNowMillis(true) / 1000
    }

    // Uses a strict comparison, so at exactly time + duration the airing has neither ended nor is
    // it airing now.
    val hasEnded: Boolean get() =
        time + duration < nowSeconds

    // Only "tms" and "sd" sources count, on top of the category test in `isMovie`.
    val isMovieFromGuide: Boolean get() =
        isMovie && (source == "tms" || source == "sd")

    val linkedGenres
        get() = this.genres

    // Any one of the four listed category spellings is enough; a null categories array yields
    // false.
    val isMovie: Boolean get() =
        categories?.any { category ->
            category == "Movies" ||
                    category == "Movie" ||
                    category == "TV Movie" ||
                    category == "Feature Film" } == true

    // Like `isKids`, "sd" sources are checked through categories and the others through genres.
    val isNews: Boolean get() =
        if (source == "sd") {
            categories?.contains("News") == true
        } else {
            genres?.contains("News") == true
        }

    val isSports: Boolean get() =
        categories?.any { it == "Sports" || it == "Sports event" } == true

    val isSportsEvent: Boolean get() =
        categories?.contains("Sports event") == true

    val isVirtual: Boolean get() =
        source.startsWith("virtual/")

    val isAiringNow: Boolean get() {
        val now = nowSeconds
        return time <= now && time + duration > now
    }

    val isLive: Boolean get() =
        tags?.contains("Live") ?: false

    // True only when a job is found for the id, its own channel equals this airing's channel, and
    // its fileId is not empty.
    val isScheduledOnChannel: Boolean get() {
        val id = idParts
        if (id == null) return false
        val job = job ?: return false
        if (job.channel == channel) {
            return job.fileId != ""
        }
        return false
    }

    // Unlike `isScheduledOnChannel`, this also accepts a job whose own channel is blank when its
    // channels list contains this airing's channel.
    val isJobOnChannel: Boolean get() {
        val id = idParts
        return if (id == null)
            false
        else {
            // Verify that the job actually refers to this airing
            val job = job ?: return false

            // A job without its own channel refers to this airing when its channels list
            // contains the airing's channel
            job.channel == channel || ((job.channel.isNullOrBlank()) && job.channels?.contains(channel) == true)
        }
    }

    val isFullyScheduled: Boolean get() =
        isJobOnChannel && job?.isSkipped() == true

    // Requires a job on this channel that carries a non-empty ruleId.
    val hasJobStatus : Boolean get() =
        isJobOnChannel && !job?.ruleId.isNullOrEmpty()

    // Example: time 1000, now 1600, duration 1800 gives 600 * 100 / 1800 = 33; an ended airing or
    // one with no file yet reports 100.
    val progressPercent: Int get() =
        if (!hasEnded && isScheduledOnChannel) (elapsedSeconds * 100 / duration).toInt() else 100

    // `time` is in seconds and `Date` takes milliseconds, hence the factor of 1000 here and in the
    // formatters below.
    val localDateString : String get() =
        friendlyDateText(Date(time * 1000))

    val localTime : String get() =
        friendlyTimeText(Date(time * 1000), true)

    val sourceDate: String get() =
        sourceDateFormat.format(Date(time * 1000))

    val friendlyDate: String get() =
        friendlyDateFormat.format(Date(time * 1000))

    // Whole minutes, rounded down: 5430 seconds shows "90 min".
    val durationMinutes: String get() =
        "${duration / 60} min"

    val elapsedSeconds : Long get() = nowSeconds - time

    val friendlyTime: String get() =
        localeTimeFormat.format(Date(time * 1000))

    // Reads `originalDate` as "yyyy-MM-dd" and reformats it as "MMMM d, yyyy", so "2010-03-03"
    // becomes "March 3, 2010" in an English locale; blank or unparseable input gives null.
    val originalAirDate : String? get() {
        val originalDate = originalDate
        return if (originalDate.isNullOrBlank()) null
        else {
            try {
                val date = sourceDateFormat.parse(originalDate)
                friendlyDateFormat.format(date)
            } catch (e: ParseException) {
                null
            }
        }
    }

    val seasonEpisodeString: String? get() =
        if (seasonNumber > 0 && episodeNumber > 0) "Season $seasonNumber, Episode $episodeNumber" else null

    val seasonEpisodeOrDate: String get() = seasonEpisodeString ?: friendlyDate

    // Joins both parts with a bullet when both exist, for example "Season 2, Episode 5 • March 3,
    // 2010"; otherwise whichever one exists is returned, or null.
    val seasonEpisodeAndAirDate: String? get() {
        val airDate = originalAirDate ?: return seasonEpisodeString
        val seasonEpisode = seasonEpisodeString ?: return airDate
        return "$seasonEpisode \u2022 $airDate"
    }

    val eventOrEpisodeTitle: String? get() = eventTitle ?: episodeTitle

    // falls back to the air date for news, then the original air date, then the episode number
    val episodeTitleOrFallback: String? get() =
        eventTitle
            ?: episodeTitle
            ?: time.takeIf { isNews && time != 0L }?.let { friendlyDate }
            ?: originalAirDate
            ?: episodeNumber.takeIf { it != 0L }?.let { "Episode $it" }
            ?: friendlyDate

    // Movies and airings with an empty source show the series title; all others use the
    // episode-title fallback chain.
    val displayEpisodeTitle: String get() =
        if (isMovie) title
        else if (source == "") title
        else episodeTitleOrFallback ?: seasonEpisodeString ?: friendlyDate

    // Prefixes the episode number only when both season and episode are positive, e.g. "5. Pilot".
    val numberedEpisodeTitle: String get() =
        if (seasonNumber > 0 && episodeNumber > 0) "$episodeNumber. $displayEpisodeTitle" else displayEpisodeTitle

    // Sports airings lead with the event or episode title and move the series title to
    // `secondaryTitle`.
    val primaryTitle: String get() =
        if (isSports) eventOrEpisodeTitle ?: title else title

    val secondaryTitle: String? get() =
        if (isSports && eventOrEpisodeTitle != null) title else eventOrEpisodeTitle

    // Movies show only the title. Other airings add the first available of season/episode, event
    // title or original air date, e.g. "Show • Season 1, Episode 2".
    val titleWithDetails: String get() =
        arrayOf(title, if (isMovie) null else seasonEpisodeString ?: eventTitle ?: originalAirDate)
            .filterNotNull()
            .joinToString(" \u2022 ")

    // Listed cast is capped at four names. The TMS fallback returns every entry, and an unexpected
    // JSON shape makes it null.
    val topCast: List<String>? get() =
        cast?.take(4) ?: try {
            tmsProgram?.get("topCast")?.asJsonArray?.map { it.asString }
        } catch (e: IllegalStateException) {
            null
        } catch (e: UnsupportedOperationException) {
            // asString throws this on a JSON null or object entry.
            null
        }

    // Takes the first listed director, else the first TMS "directors" entry; a missing array, an
    // empty one, or an entry that is not a string makes it null.
    val director: String? get() =
        directors?.firstOrNull() ?: try {
            tmsProgram?.get("directors")?.asJsonArray?.get(0)?.asString
        } catch (e: IllegalStateException) {
            null
        } catch (e: IndexOutOfBoundsException) {
            null
        } catch (e: UnsupportedOperationException) {
            null
        }

    // Shows the director only for movies; otherwise it is the same as `secondaryTitle`.
    val creditsLine: String? get() =
        if (isMovie && director != null) "Directed by: $director" else secondaryTitle

    val fullImageURL: String? get() = rewriteTmsImageUrl(imageURL)

    // Guide images from "sd" switch their "/titles/" path segment to "/posters/".
    val posterImageURL: String? get() =
        if (source == "sd") fullImageURL?.replace("/titles/", "/posters/")
        else fullImageURL

    // Looks the channel up in the guide each time; an unknown channel gives null.
    val channelName: String? get() =
        channel?.let { GuideProvider.getEntry(it)?.channel?.name }

    val channelImageURL: String? get() =
        channel?.let { GuideProvider.getEntry(it)?.channel?.imageUrlTrimmed }

    // Padding widens the window on both ends. Example: time 10000, duration 1800, padding 60 and
    // 120 gives start 9940 and duration 1980. Channels fall back to the single channel, or to an
    // empty array when there is none.
    fun createJob(paddingStart: Int = DvrDiscovery.server?.info?.paddingBefore ?: 0,
                  paddingEnd: Int = DvrDiscovery.server?.info?.paddingAfter ?: 0) : Job {
        val jobTitle: String = this.title
        val jobStart: Long = this.time - paddingStart
        val jobDuration: Int = this.duration + paddingStart + paddingEnd
        val jobChannels: Array<String> = this.channels ?: if (channel == null) emptyArray() else arrayOf(channel)
        return Job(
            jobId = "",
            name = jobTitle,
            startTime = jobStart,
            duration = jobDuration,
            channels = jobChannels,
            channel = channel,
            airing = this
        )
    }

    // Removes every match of the shared article pattern from the title, then lowercases it in the
    // default locale.
    val normalizedTitle: String get() {
        val articlePattern = ArticlePattern.articlePattern
        return articlePattern.replace(title, "").lowercase(Locale.getDefault())
    }

    // Looks up `programID` in the server's program map and splits the value once at the first '-',
    // so "recorded-abc-1" gives ("recorded", "abc-1"); a value with no '-' gives null.
    val idParts: Pair<String, String>? get() {
        val id = programID
        val dvr = DvrDiscovery.server ?: return null
        val parts = dvr.programs[id]?.split('-', limit = 2) ?: return null
        if (parts.size < 2) return null
        val (prefix, suffix) = parts
        return prefix to suffix
    }

    // Every field must be passed, since no defaults are given; the result is a new instance that
    // shares the passed arrays and pointers.
    fun copy(
        source: String,
        channel: String?,
        channels: Array<String>?,
        seriesID: String?,
        programID: String?,
        originalDate: String?,
        time: Long,
        duration: Int,
        title: String,
        episodeTitle: String?,
        eventTitle: String?,
        summaryValue: CharPointer?,
        fullSummaryValue: CharPointer?,
        imageURL: String?,
        teamIDs: Array<String>?,
        seasonNumber: Int,
        episodeNumber: Long,
        categories: Array<String>?,
        genres: Array<String>?,
        tags: Array<String>?,
        directors: Array<String>?,
        cast: Array<String>?,
        releaseYear: Int?,
        qualityRatingValue: Double?,
        raw: CharPointer?
    ): Airing = Airing(
        source,
        channel,
        channels,
        seriesID,
        programID,
        originalDate,
        time,
        duration,
        title,
        episodeTitle,
        eventTitle,
        summaryValue,
        fullSummaryValue,
        imageURL,
        teamIDs,
        seasonNumber,
        episodeNumber,
        categories,
        genres,
        tags,
        directors,
        cast,
        releaseYear,
        qualityRatingValue,
        raw
    )

    // Identity comes from timing, source, ids and channels only; titles, summaries and metadata
    // are ignored, and channels arrays are compared by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Airing

        if (time != other.time) return false
        if (duration != other.duration) return false
        if (source != other.source) return false
        if (programID != other.programID) return false
        if (seriesID != other.seriesID) return false
        if (channel != other.channel) return false
        if (!channels.contentEquals(other.channels)) return false

        return true
    }

    // Hashes only time and duration, both of which `equals` compares, so equal airings always hash
    // alike.
    override fun hashCode(): Int {
        var result = time.hashCode()
        result = 31 * result + duration
        return result
    }

    // Holds the Parcelable creator and date formatters shared by all airings. The formats that
    // embed `localeTimeFormat.toPattern()` rely on it being declared above them.
    companion object Formats {
        @JvmField
        val CREATOR: Parcelable.Creator<Airing> = ParcelCreator()

        /**
         * Also the parse format for `originalDate` in `originalAirDate`.
         */
        val sourceDateFormat : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        private val friendlyDateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
        /**
         * Uses the device's short time pattern, which the combined date-time formats below reuse.
         */
        val localeTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT) as SimpleDateFormat
        val friendlyDateTimeFormat =
            SimpleDateFormat("MMMM d, yyyy 'at' ${localeTimeFormat.toPattern()}", Locale.getDefault())

        val weekdayFormat = SimpleDateFormat("EEEE", Locale.getDefault())

        val fullWeekdayDateFormat = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault())
        val shortWeekdayDateFormat = SimpleDateFormat("EEE, MMMM d, yyyy", Locale.getDefault())

        val shortDayFormat = SimpleDateFormat("EEE MMM d", Locale.getDefault())
        val shortDateTimeFormat : SimpleDateFormat =
            SimpleDateFormat("M/d, ${localeTimeFormat.toPattern()}", Locale.getDefault())

        val shortDayTimeFormat : SimpleDateFormat =
            SimpleDateFormat("EE ${localeTimeFormat.toPattern()}", Locale.getDefault())

        val shortDayDateTimeFormat : SimpleDateFormat =
            SimpleDateFormat("EE M/d, ${localeTimeFormat.toPattern()}", Locale.getDefault())

        val shortTimeFormat: SimpleDateFormat =
            SimpleDateFormat("h:mm", Locale.getDefault())

    }

    // Reads fields in exactly the order `writeToParcel` writes them; any change on one side must
    // be mirrored on the other.
    private class ParcelCreator : Parcelable.Creator<Airing> {
        override fun newArray(size: Int) = arrayOfNulls<Airing>(size)

        /**
         * `source` and `title` are read back as non-null because the writer always writes these
         * non-null values.
         */
        override fun createFromParcel(parcel: Parcel): Airing {
            val rawHelper = CharPointerParcelHelper
            return Airing(
                source = parcel.readString()!!,
                channel = parcel.readString(),
                channels = parcel.createStringArray(),
                seriesID = parcel.readString(),
                programID = parcel.readString(),
                originalDate = parcel.readString(),
                time = parcel.readLong(),
                duration = parcel.readInt(),
                title = parcel.readString()!!,
                episodeTitle = parcel.readString(),
                eventTitle = parcel.readString(),
                summaryValue = rawHelper.readCharPointer(parcel),
                fullSummaryValue = rawHelper.readCharPointer(parcel),
                imageURL = parcel.readString(),
                teamIDs = parcel.createStringArray(),
                seasonNumber = parcel.readInt(),
                episodeNumber = parcel.readLong(),
                categories = parcel.createStringArray(),
                genres = parcel.createStringArray(),
                tags = parcel.createStringArray(),
                directors = parcel.createStringArray(),
                cast = parcel.createStringArray(),
                releaseYear = if (parcel.readInt() != 0) parcel.readInt() else null,
                qualityRatingValue = if (parcel.readInt() != 0) parcel.readDouble() else null,
                raw = rawHelper.readCharPointer(parcel)
            )
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    // Field order here defines the parcel layout that `ParcelCreator.createFromParcel` reads back.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(source)
        parcel.writeString(channel)
        parcel.writeStringArray(channels)
        parcel.writeString(seriesID)
        parcel.writeString(programID)
        parcel.writeString(originalDate)
        parcel.writeLong(time)
        parcel.writeInt(duration)
        parcel.writeString(title)
        parcel.writeString(episodeTitle)
        parcel.writeString(eventTitle)
        CharPointerParcelHelper.writeCharPointer(summaryValue, parcel, flags)
        CharPointerParcelHelper.writeCharPointer(fullSummaryValue, parcel, flags)
        parcel.writeString(imageURL)
        parcel.writeStringArray(teamIDs)
        parcel.writeInt(seasonNumber)
        parcel.writeLong(episodeNumber)
        parcel.writeStringArray(categories)
        parcel.writeStringArray(genres)
        parcel.writeStringArray(tags)
        parcel.writeStringArray(directors)
        parcel.writeStringArray(cast)
        // Writes a presence flag first so that a null year can be told apart from a stored value.
        releaseYear.let { releaseYear ->
            if (releaseYear == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(releaseYear)
            }
        }
        qualityRatingValue.let { qualityRating ->
            if (qualityRating == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeDouble(qualityRating)
            }
        }
        // The raw payload is written last, matching the last read in `createFromParcel`.
        CharPointerParcelHelper.writeCharPointer(raw, parcel, flags)
    }

    // Arrays are printed through `contentToString` so that their elements appear, while the native
    // pointers print as objects.
    override fun toString(): String {
        return "Airing(source=$source, channel=$channel, channels=${channels.contentToString()}, seriesID=$seriesID, programID=$programID, originalDate=$originalDate, time=$time, duration=$duration, title=$title, episodeTitle=$episodeTitle, eventTitle=$eventTitle, summaryValue=$summaryValue, fullSummaryValue=$fullSummaryValue, imageURL=$imageURL, teamIDs=${teamIDs.contentToString()}, seasonNumber=$seasonNumber, episodeNumber=$episodeNumber, categories=${categories.contentToString()}, genres=${genres.contentToString()}, tags=${tags.contentToString()}, directors=${directors.contentToString()}, cast=${cast.contentToString()}, releaseYear=$releaseYear, qualityRatingValue=$qualityRatingValue, raw=$raw)"
    }

}
