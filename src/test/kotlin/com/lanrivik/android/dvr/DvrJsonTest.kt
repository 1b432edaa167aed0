package com.lanrivik.android.dvr

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DvrJsonTest {
    private val moshi = Moshi.Builder().build()

    @Test
    fun statusAnswerIsParsedAndAMissingFieldIsRejected() {
        val adapter = moshi.adapter(Status::class.java)
        val status = adapter.fromJson("""{"os":"linux","arch":"arm64","version":"2024.1","subscription":"locked",
            "features":{"bonjour":true,"dvr":true,"guide":false}}""")!!
        assertEquals("locked", status.subscription)
        assertNull(status.username)
        assertEquals(Features(bonjour = true, dvr = true, guide = false), status.features)
        val error = runCatching { adapter.fromJson("""{"os":"linux","arch":"x","version":"1","subscription":"locked"}""") }
        assertTrue(error.exceptionOrNull() is JsonDataException)
        assertTrue(error.exceptionOrNull()!!.message!!.contains("features"))
    }
}
