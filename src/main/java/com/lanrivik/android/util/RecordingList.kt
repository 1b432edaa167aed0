/*
 * Holds a lazily loaded list of recordings or groups that a subclass supplies through loadItems.
 * getItems caches that result, and refresh replaces it. Changing sortType re-sorts the cached
 * items, using the first element's type to pick the group or the recording comparators.
 * filterGroups and filterRecordings apply the constructor's filters in list order, each one
 * narrowing the previous result. Loaded or refreshed items are stored exactly as loadItems returns
 * them; only a sortType change reorders them.
 */
package com.lanrivik.android.util

import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.Recording

/**
 * The order of filters matters only for efficiency, since every filter narrows the result and none
 * widens it.
 */
abstract class RecordingList(sortType: SortType = SortType.DEFAULT, private val filters:List<DataFilter> = emptyList()) {
    /**
     * Null means not loaded yet; getItems fills it on first access.
     */
    private var items: List<Any>? = null

    /**
     * The setter re-sorts only when the value actually changes; before the first load,
     * sortItems(null) returns null, so nothing is sorted then.
     */
    var sortType: SortType = sortType
        set(newValue) {
            if (field != newValue) {
                field = newValue
                this.items = sortItems(this.items)
            }
        }

    private val emptyMessage = "There are currently no recordings. Use the Search tab to find something fun to record."

    open val itemType: ItemType = ItemType.AIRING

    /**
     * Called by getItems on first access and by refresh on every call; sortItems assumes the list
     * holds a single item type.
     */
    abstract fun loadItems(): List<Any>

    /**
     * Filter types that groups lack (WATCHED, PLAYED, FOLDER, TAGS, ORIGINAL_DATE_RANGE) fall to
     * the else branch and are ignored; an empty filter list returns the input list.
     */
    internal fun filterGroups(groups: List<Group>): List<Group> {
        var result = groups
        filters.forEach {
            val values = it.filterValues
            when (it.filterType) {
                // A CUSTOM filter with a null predicate leaves the result unchanged.
                FilterType.CUSTOM -> result = it.predicate?.let { predicate -> result.filter { group -> predicate(group) } } ?: result
                // A group must contain every filter value, so values [Drama, Comedy] exclude a
                // group tagged only [Drama]; null Genres excludes the group.
                FilterType.GENRES -> result = result.filter { it.Genres?.toSet()?.containsAll(values) ?: false }
                FilterType.QUERY -> {
                    // If the first value is missing or not a String, every group is dropped;
                    // otherwise the match is a case-insensitive substring, so "news" keeps
                    // "Evening News".
                    val string = values.firstOrNull() as? String
                    result = result.filter { string?.let { s -> it.Name.contains(s, true) } ?: return@filter false }
                }
                FilterType.FAVORITED -> result = result.filter { it.Favorited }
                // A group with no visibility mode is treated as ChannelAudience.MAIN.
                FilterType.VISIBILITY_MODE -> result = result.filter { (it.visibilityMode ?: ChannelAudience.MAIN) in values }
                else -> { }
            }
        }

        return result
    }

    internal fun filterRecordings(recordings: List<Recording>): List<Recording> {
        var result = recordings
        filters.forEach { filter ->
            val values = filter.filterValues
            when (filter.filterType) {
                // These equality filters compare against values.firstOrNull(), which is null when
                // values is empty.
                FilterType.WATCHED -> result = result.filter { it.watched == values.firstOrNull() }
                FilterType.PLAYED -> result = result.filter { it.hasPlayedAt == values.firstOrNull() }
                FilterType.CUSTOM -> result = filter.predicate?.let { predicate -> result.filter { predicate(it) } } ?: result
                FilterType.GENRES -> result = result.filter { it.airing.linkedGenres?.toSet()?.containsAll(values) ?: false }
                FilterType.FOLDER -> result = result.filter { it.sourceLabel == values.firstOrNull() }
                FilterType.TAGS -> result = result.filter { it.airing.tags?.toSet()?.containsAll(values) ?: false }
                // Requires at least two Int values and keeps years in the inclusive range, so
                // [1990, 1999] keeps 1990 and 1999 but drops 2000; recordings without releaseYear
                // are dropped.
                FilterType.ORIGINAL_DATE_RANGE -> {
                    result = result.filter {
                        val start = values[0] as Int
                        val end = values[1] as Int
                        val date = it.airing.releaseYear ?: return@filter false
                        date >= start && date <= end
                    }
                }
                FilterType.QUERY -> {
                    val string = values.firstOrNull() as? String
                    result = result.filter { string?.let { s -> it.airing.title.contains(s, true) } ?: return@filter false }
                }
                FilterType.FAVORITED -> result = result.filter { it.favorited == values.firstOrNull() }
                // Movies use their own visibility mode and other recordings use their group's; a
                // missing mode or group counts as MAIN.
                FilterType.VISIBILITY_MODE -> result = result.filter { ((if (it.isMovie) it.visibilityMode else it.group?.visibilityMode) ?: ChannelAudience.MAIN) in values }
                else -> { }
            }
        }

        return result
    }

    /**
     * count, isEmpty and getAspectRatio all go through here, so reading any of them triggers the
     * first load.
     */
    fun getItems(): List<Any> {
        // Items are loaded on first access
        if (items == null) {
            items = loadItems()
        }
        return items ?: listOf()
    }

    val count: Int
        get() = getItems().count()

    val isEmpty: Boolean
        get() {
            return count == 0
        }

    /**
     * Reloads unconditionally and stores the result unsorted, even when sortType is set.
     */
    fun refresh() {
        items = loadItems()
    }

    /**
     * Returns POSTER only when every item is a Group whose hasNewestAiring() is true, and also for
     * an empty list. return@forEach just skips to the next item, and nothing resets ratio, so
     * [group(true), recording] yields PLACARD.
     */
    open fun getAspectRatio(): AspectRatio {
        var ratio = AspectRatio.POSTER
        getItems().forEach {
            if (it !is Group) {
                ratio = AspectRatio.PLACARD
                return@forEach
            }

            val group = it as? Group
            val hasNewestAiring = group?.hasNewestAiring() ?: true
            if (!hasNewestAiring) {
                ratio = AspectRatio.PLACARD
                return@forEach
            }
        }

        return ratio
    }

    /**
     * The unchecked casts assume the whole list has the first element's type; null, empty or other
     * lists come back unchanged.
     */
    fun sortItems(items: List<Any>?): List<Any>? {
        val firstItem = items?.firstOrNull()
        when (firstItem) {
            is Recording -> return sortRecordings(items as List<Recording>)
            is Group -> return sortGroups(items as List<Group>)
        }

        return items
    }

    /**
     * sortedWith returns a new stable-sorted list; NONE, DEFAULT, RATING and PLAYED_DATE keep the
     * incoming order.
     */
    fun sortGroups(groups: List<Group>): List<Group> {
        when (this.sortType) {
            SortType.ALPHA -> return groups.sortedWith(GroupNameComparator())
            SortType.DATE -> return groups.sortedWith(GroupDateDescComparator())
            SortType.RELEASE_DATE -> return groups.sortedWith(GroupReleaseDateComparator())
            SortType.UPDATED_DATE -> return groups.sortedWith(GroupUpdatedDateComparator())
            SortType.FAVORITED_DATE -> return groups.sortedWith(GroupFavoritedDateComparator())
            SortType.WATCHED_DATE -> return groups.sortedWith(GroupWatchedDateComparator())
            SortType.RECORDED_DATE -> return groups.sortedWith(GroupRecordedDateComparator())
            else -> { }
        }

        return groups
    }

    /**
     * NONE, DEFAULT, WATCHED_DATE and RECORDED_DATE keep the incoming order.
     */
    fun sortRecordings(recordings: List<Recording>): List<Recording> {
        var result = recordings
        when (this.sortType) {
            SortType.ALPHA -> result = result.sortedWith(RecordingAlphaComparator())
            SortType.DATE -> result = result.sortedWith(RecordingDateComparator())
            SortType.RELEASE_DATE -> result = result.sortedWith(RecordingReleaseDateComparator())
            SortType.PLAYED_DATE -> result = result.sortedWith(RecordingPlayedDateComparator())
            SortType.RATING -> result = result.sortedWith(RecordingRatingComparator())
            SortType.UPDATED_DATE -> result = result.sortedWith(RecordingUpdatedDateComparator())
            SortType.FAVORITED_DATE -> result = result.sortedWith(RecordingFavoritedDateComparator())
            else -> { }
        }

        return result
    }

    /**
     * Ascending by sortName; compareValues places null before any non-null value.
     */
    internal class GroupNameComparator: Comparator<Group> {
        override fun compare(lhs: Group, rhs: Group): Int {
            return compareValues(lhs.sortName, rhs.sortName)
        }
    }

    /**
     * The arguments are swapped so the newest CreatedAt comes first and nulls go last; the other
     * date comparators below follow the same pattern.
     */
    internal class GroupDateDescComparator: Comparator<Group> {
        override fun compare(lhs: Group, rhs: Group): Int {
            return compareValues(rhs.CreatedAt, lhs.CreatedAt)
        }
    }

    internal class GroupReleaseDateComparator: Comparator<Group> {
        override fun compare(lhs: Group, rhs: Group): Int {
            // Falls back to the first recording's original air date when ReleaseDate is null; ls
            // is taken from rhs, which makes the order newest first.
            val ls = rhs.ReleaseDate ?: rhs.recordings.firstOrNull()?.airing?.originalDate
            val rs = lhs.ReleaseDate ?: lhs.recordings.firstOrNull()?.airing?.originalDate
            return compareValues(ls, rs)
        }
    }

    internal class GroupWatchedDateComparator: Comparator<Group> {
        override fun compare(lhs: Group, rhs: Group): Int {
            return compareValues(rhs.WatchedAt, lhs.WatchedAt)
        }
    }

    internal class GroupRecordedDateComparator: Comparator<Group> {
        override fun compare(lhs: Group, rhs: Group): Int {
            return compareValues(rhs.RecordedAt, lhs.RecordedAt)
        }
    }

    internal class GroupUpdatedDateComparator: Comparator<Group> {
        override fun compare(lhs: Group, rhs: Group): Int {
            return compareValues(rhs.UpdatedAt, lhs.UpdatedAt)
        }
    }

    class GroupFavoritedDateComparator: Comparator<Group> {
        override fun compare(lhs: Group, rhs: Group): Int {
            return compareValues(rhs.FavoritedAt, lhs.FavoritedAt)
        }
    }

    /**
     * Ascending by normalized title, with nulls first.
     */
    internal class RecordingAlphaComparator: Comparator<Recording> {
        override fun compare(lhs: Recording, rhs: Recording): Int {
            return compareValues(lhs.airing.normalizedTitle, rhs.airing.normalizedTitle)
        }
    }

    internal class RecordingPlayedDateComparator: Comparator<Recording> {
        override fun compare(lhs: Recording, rhs: Recording): Int {
            return compareValues(rhs.playedAt, lhs.playedAt)
        }
    }

    internal class RecordingDateComparator: Comparator<Recording> {
        override fun compare(lhs: Recording, rhs: Recording): Int {
            return compareValues(rhs.createdAt, lhs.createdAt)
        }
    }

    internal class RecordingReleaseDateComparator: Comparator<Recording> {
        override fun compare(lhs: Recording, rhs: Recording): Int {
            return compareValues(rhs.airing.originalDate, lhs.airing.originalDate)
        }
    }

    internal class RecordingRatingComparator: Comparator<Recording> {
        override fun compare(lhs: Recording, rhs: Recording): Int {
            // Highest quality rating first; unrated (null) recordings go last.
            return compareValues(rhs.airing.qualityRatingValue, lhs.airing.qualityRatingValue)
        }
    }

    internal class RecordingUpdatedDateComparator: Comparator<Recording> {
        override fun compare(lhs: Recording, rhs: Recording): Int {
            return compareValues(rhs.updatedAt, lhs.updatedAt)
        }
    }

    internal class RecordingFavoritedDateComparator: Comparator<Recording> {
        override fun compare(lhs: Recording, rhs: Recording): Int {
            return compareValues(rhs.favoritedAt, lhs.favoritedAt)
        }
    }
}
