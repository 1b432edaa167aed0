/*
 * Content provider that answers search suggestion queries from DVR content. query scores movie
 * recordings and groups from the current server with FuzzySearch against the search text. It keeps
 * those scoring above 50, ranks each list highest first with the score comparators, and writes
 * movie rows and then group rows into a MatrixCursor of suggestion columns. Insert, update and
 * delete change nothing.
 */
package com.lanrivik.android

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.Recording
import me.xdrop.fuzzywuzzy.FuzzySearch

class SearchContentProvider : ContentProvider() {
    override fun getType(uri: Uri): String? {
        Log.v("SearchContentProvider", "getType: $uri")

        // Every URI gets the suggestion MIME type, whatever its path.
        return SearchManager.SUGGEST_MIME_TYPE
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // The search text is the first selection argument. With no arguments there is no cursor at
        // all.
        val searchText = selectionArgs?.firstOrNull() ?: return null
        // The literal query "dummy" also returns no cursor.
        if (searchText == "dummy") return null

        Log.v("SearchContentProvider", "got: $uri ($searchText)")

        // Movie Results
        val movies = DvrDiscovery.server?.movieRecordings?.map { recording ->
            val score = FuzzySearch.weightedRatio(recording.airing.title, searchText)

            Pair(recording, score)
        }?.filter { it.second > 50 }?.sortedWith(RecordingScoreComparator())?.map { it.first }

        // Groups
        val groups = DvrDiscovery.server?.groups?.values?.filter { it.ID != "movies" }?.map { group ->
            val score = FuzzySearch.weightedRatio(group.Name, searchText)

            Pair(group, score)
        }?.filter { it.second > 50 }?.sortedWith(GroupScoreComparator())?.map { it.first }

        // Every row uses this column set. Cells that a row does not add stay empty.
        val cursor = MatrixCursor(arrayOf(
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
                SearchManager.SUGGEST_COLUMN_DURATION,
                SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        ))

        movies?.forEach { recording ->
            val airing = recording.airing

            cursor.newRow()
                    .add(SearchManager.SUGGEST_COLUMN_TEXT_1, airing.title)
                    .add(SearchManager.SUGGEST_COLUMN_TEXT_2, airing.secondaryTitle)
                    .add(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, "video/mp4")
                    .add(SearchManager.SUGGEST_COLUMN_DURATION, airing.duration * 1000)
                    .add(SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR, airing.releaseYear)
                    .add(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, airing.fullImageURL?.let { Uri.parse(it) })
                    .add(SearchManager.SUGGEST_COLUMN_INTENT_DATA, "channels://com.lanrivik.app/dvr/movie")
                    .add(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, recording.recordingId)
        }

        // Group rows come after all movie rows. They carry no duration or year, and they use the
        // group path with the group ID.
        groups?.forEach { group ->
            cursor.newRow()
                    .add(SearchManager.SUGGEST_COLUMN_TEXT_1, group.Name)
                    .add(SearchManager.SUGGEST_COLUMN_TEXT_2, group.summaryText)
                    .add(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, "video/mp4")
                    .add(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, group.Image?.let { Uri.parse(it) })
                    .add(SearchManager.SUGGEST_COLUMN_INTENT_DATA, "channels://com.lanrivik.app/dvr/group")
                    .add(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, group.ID)
        }

        // A cursor is returned even when nothing matched; it then has no rows.
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // Nothing is updated, so zero rows are reported.
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // Nothing is deleted, so zero rows are reported.
        return 0
    }
}
