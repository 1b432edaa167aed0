/*
 * Checks that the app's embedded API server answers a plain 404 "Not Found" for unknown routes,
 * for known routes asked with the wrong method, and for number segments that don't parse. It also
 * checks that notify gives a JSON error for a wrong content type or a missing message. Each
 * request goes through the shared api helper over loopback, and each 404 check also confirms that
 * the request started no activity.
 */
package com.lanrivik.android.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The embedded server's error paths, with the app started. */
@RunWith(RobolectricTestRunner::class)
class ApiServerErrorsTest {
    private fun assertNotFound(method: String, path: String) {
        // Non-GET requests send an empty body, so the helper still sets doOutput and a
        // Content-Type; GET sends no body at all.
        val reply = api(method, path, body = if (method == "GET") null else "")
        assertEquals("$method $path", 404, reply.code)
        assertEquals("Not Found", reply.text)
        // Robolectric's nextStartedActivity takes the next intent from its queue of started
        // activities, so null here means this request launched nothing.
        assertNull("$method $path started an activity", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun unknownRoutesAreNotFound() {
        assertNotFound("GET", "/api/nothing")
        assertNotFound("POST", "/api/nothing")
        assertNotFound("POST", "/api/navigate/")
    }

    @Test
    fun routesAskedWithAnotherMethodAreNotFound() {
        assertNotFound("GET", "/api/pause")
        assertNotFound("POST", "/api/status")
        assertNotFound("PUT", "/api/play/channel/2")
        assertNotFound("DELETE", "/api/favorite_channels")
    }

    @Test
    fun badNumbersAreNotFound() {
        assertNotFound("POST", "/api/play/channel/two")
        assertNotFound("POST", "/api/play/recording/1a")
        assertNotFound("POST", "/api/seek/forward")
        assertNotFound("POST", "/api/seek/1.5.2")
    }

    @Test
    fun notifyNeedsJsonWithTitleAndMessage() {
        // The body here is complete and valid, so the only cause of this error is the text/plain
        // content type.
        assertEquals("Set your content-type header to application/json.",
            api("POST", "/api/notify", """{"title":"a","message":"b"}""", type = "text/plain").json.getString("Error"))
        assertEquals("Be sure to include a title and message.", api("POST", "/api/notify", """{"title":"a"}""").json.getString("Error"))
    }
}
