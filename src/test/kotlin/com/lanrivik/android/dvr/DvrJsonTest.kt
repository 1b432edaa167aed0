/*
 * Checks how the app's shared Moshi setup reads the DVR's list of recordings. One array holds a
 * full entry and a sparse one, and the test checks its defaults and how it treats nulls. Two
 * malformed arrays must then throw JsonDataException with a message that names the field at fault.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.squareup.moshi.JsonDataException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DvrJsonTest {
    /**
     * An array adapter from the app's shared Moshi instance, so any adapters registered there take
     * part in each parse below.
     */
    private val files = NetworkConfig.moshi.adapter(Array<Recording>::class.java)

    @Test
    fun filesAnswerIsParsedWithDefaultsAndAMalformedOneIsRejected() {
        // The first entry carries every optional field plus TMS data under Raw.program. The second
        // has only what the model cannot do without. The !! fails the test at once if the
        // top-level parse gives null.
        val recordings = files.fromJson("""[
            {"ID":"1","GroupID":"g1","Path":"TV/News/a.mpg","Watched":true,"PlaybackTime":30,"Duration":1790.5,
             "Airing":{"Source":"tms","Channel":"5.1","Duration":1800,"Title":"News","Summary":"Today's news","Image":null,
               "Raw":{"program":{"longDescription":null,"topCast":[null],"directors":[null]}}}},
            {"ID":"2","GroupID":"g2","Path":"Movies/b.mpg",
             "Airing":{"Source":"tms","Channel":"7","Duration":5400,"Title":"Film"}}]""")!!
        assertEquals(listOf("1", "2"), recordings.map { it.recordingId })
        assertTrue(recordings[0].watched)
        assertEquals(30, recordings[0].playbackTime)
        assertEquals("Today's news", recordings[0].airing.getSummary())
        // JSON nulls in the TMS data count as none: the short summary stands in, and there is no cast or director.
        assertEquals("Today's news", recordings[0].airing.longSummary)
        assertNull(recordings[0].airing.topCast)
        assertNull(recordings[0].airing.director)
        // The second leaves Watched, PlaybackTime and Duration out: the model's defaults stand.
        assertFalse(recordings[1].watched)
        assertEquals(0, recordings[1].playbackTime)
        // An absent Duration leaves durationValue null rather than zero, unlike PlaybackTime,
        // which falls back to 0.
        assertNull(recordings[1].durationValue)
        assertNull(recordings[1].airing.getSummary())

        // A missing Path has no default: the whole array fails to parse, not just that entry.
        val missingPath = assertThrows(JsonDataException::class.java) {
            files.fromJson("""[{"ID":"3","GroupID":"g3","Airing":{"Source":"tms","Channel":"7","Duration":60,"Title":"T"}}]""")
        }
        assertTrue(missingPath.message, missingPath.message!!.contains("Path"))
        // An explicit null for Watched is rejected, although an absent Watched becomes false. A
        // null and a missing key are not the same here.
        val nullWatched = assertThrows(JsonDataException::class.java) {
            files.fromJson("""[{"ID":"4","GroupID":"g","Path":"p","Watched":null,"Airing":{"Source":"tms","Channel":"7","Duration":60,"Title":"T"}}]""")
        }
        assertTrue(nullWatched.message, nullWatched.message!!.contains("Watched"))
    }
}
