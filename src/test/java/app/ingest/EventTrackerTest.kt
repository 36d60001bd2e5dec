/*
 * Tests EventTracker.trackEvent against a MockWebServer that plays the ingest API, and reads the
 * Paper book "PaperDbSdkKey" under key "localSatsKey" to see what was kept locally. Before each
 * test the book is emptied and Settings points at this test's server. With save false an event is
 * only cached; with save true it is posted, and the tests check the request, the logged outcome
 * and whether the event ended up cached. Outcomes that arrive on another thread are polled with
 * await.
 */
package app.ingest

import app.settings.ActionType
import app.settings.Settings
import com.google.gson.Gson
import io.paperdb.Paper
import java.util.Calendar
import java.util.TimeZone
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EventTrackerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Saved so that stop can restore the default zone that sendsOneEventToTheIngestApi changes.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun emptyCache() {
        // Paper keeps its books in statics, pointing at the first test's files folder.
        Paper.init(context)
        Paper.book("PaperDbSdkKey").destroy()
        Settings.deviceId = "device-1"
        // Each test has its own server, so the host, port included, is set anew.
        Settings.host = server.url("/v1/").toString()
    }

    @After
    fun stop() {
        server.shutdown()
        TimeZone.setDefault(zone)
    }

    /**
     * An absent key reads as an empty list, the same as an emptied cache.
     */
    private fun cached() = Paper.book("PaperDbSdkKey").read("localSatsKey", ArrayList<MainTrackEventBody>())!!

    private fun track(userId: String?, save: Boolean) = EventTracker().trackEvent(
        context, userId, ActionType.interact, "tap", hashMapOf("button" to "buy"), "sdk-token", save
    )

    // Retrofit calls back on OkHttp's own thread.
    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun awaitLog(message: String) =
        await(message) { ShadowLog.getLogsForTag("BenshiEventTrack").any { it.msg == message } }

    @Test
    fun keepsEventsLocallyAndFallsBackToDeviceId() {
        track("user-1", false)
        track("user-1", false)
        track(null, false)
        track("", false)

        // Null and empty user ids both fall back to Settings.deviceId, and repeats are kept in
        // call order.
        assertEquals(listOf("user-1", "user-1", "device-1", "device-1"), cached().map { it.userId })
        assertEquals(hashMapOf("button" to "buy"), cached()[1].eventProperties)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun sendsOneEventToTheIngestApi() {
        // A zone in which it is now mid-afternoon, where a 12-hour clock would show.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // At 09 UTC this gives GMT+06:00 and at 20 UTC GMT-05:00, so the local hour is 15, where a
        // 12-hour format would write 03.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 15 - utcHour)))
        server.enqueue(MockResponse())
        // The hours before and after the call are both accepted, in case the hour turns over
        // meanwhile.
        val hours = mutableSetOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        track("user-1", true)
        hours += Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

        val request = server.takeRequest()
        assertEquals("POST /v1/data/ingest HTTP/1.1", request.requestLine)
        assertEquals("sdk-token", request.getHeader("Authorization"))
        assertEquals("application/x-ndjson", request.getHeader("Content-Type"))
        val body = Gson().fromJson(request.body.readUtf8(), Map::class.java)
        assertEquals(
            setOf("u_id", "d_id", "os", "sdk_ver", "online", "ts", "up", "down", "type", "name", "props"),
            body.keys
        )
        assertTrue(body["ts"].toString().substringAfter('T').take(2).toInt() in hours)
        awaitLog("Event Recorded.")
        assertEquals(1, server.requestCount)
        // The event that was sent is not also kept in the cache.
        assertTrue(cached().isEmpty())
    }

    @Test
    fun failedAnswerIsOnlyLogged() {
        server.enqueue(MockResponse().setResponseCode(500))
        track("user-1", true)

        awaitLog("Event Tracking Failed.")
        assertTrue(cached().isEmpty())
    }

    @Test
    fun refusedConnectionKeepsEventLocally() {
        // With the server down the connection is refused, and that failure, unlike a 500 answer,
        // keeps the event in the cache.
        server.shutdown()
        track("user-1", true)

        await("the event was not cached") { cached().isNotEmpty() }
        assertEquals("user-1", cached().single().userId)
    }
}
