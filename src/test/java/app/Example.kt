/*
 * Runs the library as an app would: it logs the SDK token, tracks one event to send and one to
 * keep, waits for the send's outcome and prints the cached events. It then grants location
 * permissions, simulates a GPS fix, gives the tracker a client that reads it and requests the
 * location.
 */
package app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.ingest.EventTracker
import app.ingest.MainTrackEventBody
import app.log.BenshiLog
import app.settings.ActionType
import app.settings.Settings
import app.stubs.LastKnownLocationClient
import io.paperdb.Paper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** An app's use of the library, run under Robolectric; README.md shows how. */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        val token = "sdk-token"
        // Events are posted to data/ingest under this host, where stubs/IngestServer.java started
        // with port 8085 and token sdk-token prints each one.
        Settings.host = "http://127.0.0.1:8085/v1/"
        Settings.deviceId = "example-device"
        Settings.os = "android"

        BenshiLog().logSdkToken(token)
        val tracker = EventTracker()
        // True posts the event at once; false, as on the next line, only adds it to the Paper
        // cache, with a null user id replaced by Settings.deviceId.
        tracker.trackEvent(context, "ann", ActionType.interact, "buy", hashMapOf("items" to 2), token, true)
        tracker.trackEvent(context, null, ActionType.search, "find", null, token, false)
        // The answer arrives on another thread and logs a message starting "Event "; after ten
        // seconds the loop gives up without failing.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline &&
            ShadowLog.getLogsForTag("BenshiEventTrack").none { it.msg.startsWith("Event ") }
        ) Thread.sleep(50)
        Paper.book("PaperDbSdkKey").read<List<MainTrackEventBody>>("localSatsKey")!!.forEach(::println)

        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
        )
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.37; longitude = 4.89 }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        tracker.locationClient = LastKnownLocationClient(context)
        tracker.requestLocation(context)
        // Runs the callbacks that requestLocation posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
