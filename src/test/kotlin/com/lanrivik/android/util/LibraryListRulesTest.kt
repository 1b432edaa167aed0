package com.lanrivik.android.util

import com.lanrivik.android.dvr.Client
import com.lanrivik.android.dvr.DVRRefreshed
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.Info
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.waitUntil
import com.lanrivik.stubs.dvr.DvrServerStandIn
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryListRulesTest {
    private fun groups(json: String) = NetworkConfig.moshi.adapter(Array<Group>::class.java).fromJson(json)!!.toList()
    private fun movies(json: String) = NetworkConfig.moshi.adapter(Array<Recording>::class.java).fromJson(json)!!.toList()
    /**
     * A row's name is a Group's Name, or else the Recording's airing title; an item of any other
     * type throws ClassCastException.
     */
    private fun names(list: RecordingList) = list.getItems().map { (it as? Group)?.Name ?: (it as Recording).airing.title }

    /** A client of a stand-in holding [seed]'s library, joined as discovery joins it. */
    private fun <T> withServer(seed: DvrServerStandIn.() -> Unit, block: (Client) -> T): T {
        val dvr = DvrServerStandIn().start(advertise = false).apply(seed)
        try {
            var refreshed = false
            // The subscription is made before the Client exists, so the first refresh cannot pass
            // unseen. It is registered under this test object so that unregister drops it.
            RxBus.bus.ofType(DVRRefreshed::class.java).subscribe { refreshed = true }.registerInBus(this)
            val client = Client(dvr.baseUrl).also { DvrDiscovery.server = it }
            waitUntil { refreshed }
            RxBus.unregister(this)
            return block(client)
        } finally {
            // Runs even when the body fails, so the next test starts with no server.
            DvrDiscovery.server?.stopEventPipe()
            DvrDiscovery.server = null
            dvr.stop()
        }
    }

    @Test
    fun groupListsSortByNameWithoutArticlesOrByDateAndResortWhenTheSortChanges() {
        val list = GroupedLibraryList(SortType.ALPHA, groups = groups("""[
            {"ID":"1","Name":"The Zoo","CreatedAt":30,"RecordedAt":10,"WatchedAt":20},
            {"ID":"2","Name":"apple","CreatedAt":10,"RecordedAt":30,"WatchedAt":0},
            {"ID":"3","Name":"Mango","CreatedAt":20,"RecordedAt":20,"WatchedAt":30}]"""))
        // ALPHA ignores case and a leading "The": apple, Mango, then The Zoo sorted as Zoo.
        assertEquals(listOf("apple", "Mango", "The Zoo"), names(list))
        list.sortType = SortType.DATE
        // DATE sorts CreatedAt newest first (30, 20, 10), RECORDED_DATE sorts RecordedAt (apple
        // 30, Mango 20, The Zoo 10), and WATCHED_DATE sorts WatchedAt (Mango 30, The Zoo 20, apple
        // 0).
        assertEquals(listOf("The Zoo", "Mango", "apple"), names(list))
        list.sortType = SortType.RECORDED_DATE
        assertEquals(listOf("apple", "Mango", "The Zoo"), names(list))
        list.sortType = SortType.WATCHED_DATE
        assertEquals(listOf("Mango", "The Zoo", "apple"), names(list))
    }

    @Test
    fun movieListsKeepWhatEveryFilterAllowsInTheChosenOrder() {
        fun film(id: Int, title: String, year: Int, rating: Double, genre: String, favorited: Boolean) =
            """{"ID":"$id","GroupID":"movies","Path":"Movies/$id.mpg","Favorited":$favorited,"CreatedAt":$id,
                "Airing":{"Source":"tms","Channel":"7","Duration":5400,"Title":"$title","ReleaseYear":$year,"QualityRating":$rating,
                "Genres":["$genre"],"Categories":["Movie"]}}"""
        val all = movies("[" + listOf(film(1, "Ghost Story", 1994, 3.0, "Comedy", true), film(2, "Ghost Town", 1998, 4.0, "Comedy", true),
            film(3, "Ghost Ship", 2002, 4.0, "Comedy", true), film(4, "Ghost Hunt", 1995, 2.0, "Drama", true),
            film(5, "Ghost Road", 1996, 3.5, "Comedy", false), film(6, "Sunny Day", 1991, 1.0, "Comedy", true)).joinToString(",") + "]")
        // All four filters must hold. Ship (2002), Hunt (Drama), Road (not favourited) and Sunny
        // Day (no "ghost") drop out, leaving Story (3.0) and Town (4.0), and RATING puts Town
        // first.
        val filters = listOf(DataFilter(FilterType.FAVORITED, listOf(true)), DataFilter(FilterType.GENRES, listOf("Comedy")),
            DataFilter(FilterType.ORIGINAL_DATE_RANGE, listOf(1990, 1999)), DataFilter(FilterType.QUERY, listOf("ghost")))
        val list = MovieList(SortType.RATING, filters, all)
        assertEquals(listOf("Ghost Town", "Ghost Story"), names(list))
        list.sortType = SortType.DATE
        // DATE also puts Town first, since CreatedAt equals the ID and 2 is newer than 1.
        assertEquals(listOf("Ghost Town", "Ghost Story"), names(list))
        // A lambda DataFilter tests each item directly. Its year-and-rating rule drops Ship (2002)
        // and Hunt (2.0), Road is not favourited, and the rest pass the unwatched filter, so ALPHA
        // gives Story, Town, then Sunny Day.
        assertEquals(listOf("Ghost Story", "Ghost Town", "Sunny Day"),
            names(MovieList(SortType.ALPHA, listOf(DataFilter(FilterType.FAVORITED, listOf(true)), DataFilter(FilterType.WATCHED, listOf(false)),
                DataFilter { (it as Recording).airing.releaseYear!! < 2000 && it.airing.qualityRatingValue != 2.0 }), all)))
    }

    @Test
    fun visibilityModesDecideWhatTheMainAndKidsListsShow() = withServer({
        listOf("Main Show" to "", "Kids Show" to "kids", "Family Show" to "both").forEach { (name, mode) ->
            val group = addGroup(name, mapOf("VisibilityMode" to mode))
            // Each show gets one hour-old recording in its own group, so the group list and up
            // next each have one entry per visibility mode.
            addRecording(name, System.currentTimeMillis() / 1000 - 3600, 1800, fields = mapOf("GroupID" to group))
        }
    }) { client ->
        waitUntil { client.groups.size == 3 && client.upNextRecordings.size == 3 }
        fun shown() = names(GroupedLibraryList(SortType.ALPHA, DataFilter.getDefaultFilters())).toSet() to
            names(UpNextList(filters = DataFilter.getDefaultFilters())).toSet()
        // With the default filters every mode shows. The kids section then hides the "kids" group,
        // and kids-only mode hides the "" group, while "both" stays in every case.
        assertEquals(setOf("Family Show", "Kids Show", "Main Show").let { it to it }, shown())
        AppSettings.isKidsSection = true
        assertEquals(setOf("Family Show", "Main Show").let { it to it }, shown())
        AppSettings.isKidsOnlyMode = true
        assertEquals(setOf("Family Show", "Kids Show").let { it to it }, shown())
        assertEquals(true, client.hasKidsContent)
    }

    @Test
    fun trashKeepDaysComeFromTheServerAndDefaultToOneDay() = withServer({}) { client ->
        assertEquals(30, client.trashKeepDays())
        client.info = NetworkConfig.moshi.adapter(Info::class.java).fromJson("""{"trash":{"after":"soon"}}""")
        assertEquals(1, client.trashKeepDays())
        client.info = null
        assertEquals(1, client.trashKeepDays())
    }
}
