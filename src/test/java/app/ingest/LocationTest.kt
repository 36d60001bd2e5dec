/*
 * Tests EventTracker.requestLocation against Robolectric's shadow LocationManager, judging it only
 * by messages logged under BenshiEventTrack and by which location client the tracker ends up with.
 * The request helper idles the main looper after the call, so posted callbacks finish before the
 * assertions. Without permissions, or with both providers off, only a message is logged. With a
 * last known fix the handed-in client is kept; without one the tracker replaces it.
 */
package app.ingest

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import app.stubs.LastKnownLocationClient
import com.google.android.gms.common.GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The shadow lets tests switch providers off and set last known fixes.
     */
    private val locationManager = shadowOf(context.getSystemService(LocationManager::class.java))
    private val client = LastKnownLocationClient(context)

    init { // As in an app's merged manifest; without it Play services' handler thread dies.
        context.applicationInfo.metaData =
            Bundle().apply { putInt("com.google.android.gms.version", GOOGLE_PLAY_SERVICES_VERSION_CODE) }
    }

    private fun grant() = shadowOf(context).grantPermissions(
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
    )

    private fun request(tracker: EventTracker): EventTracker {
        tracker.requestLocation(context)
        shadowOf(Looper.getMainLooper()).idle()
        return tracker
    }

    private fun logged() = ShadowLog.getLogsForTag("BenshiEventTrack").map { it.msg }

    @Test
    fun deniedOrTurnedOffIsOnlyLogged() {
        request(EventTracker())
        assertEquals(listOf("Location Permission required to track user coordinates"), logged())

        ShadowLog.clear()
        grant()
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        request(EventTracker())
        assertEquals(listOf("Location is turned off by user"), logged())
    }

    @Test
    fun knownFixComesFromTheHandedInClient() {
        grant()
        // Gives GPS a last known fix, so the client's getLastLocation has a result.
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER))

        assertSame(client, request(EventTracker().also { it.locationClient = client }).locationClient)
    }

    @Test
    fun noFixAsksForAFreshUpdateThroughItsOwnClient() {
        grant()

        // Without any fix the last location is null, and the tracker swaps in a client of its own.
        assertNotSame(client, request(EventTracker().also { it.locationClient = client }).locationClient)
    }

    @Test
    fun trackerWithoutClientTakesOneFromLocationServices() {
        grant()
        // There is no assertion: the test passes if requesting and idling the looper throw
        // nothing.
        request(EventTracker())
    }
}
