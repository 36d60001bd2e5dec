// A stand-in for Google Play services' fused location provider, which no machine here runs: the last
// location is the platform LocationManager's last known fix (GPS, else network), or null.
package app.stubs

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class LastKnownLocationClient(private val context: Context) : FusedLocationProviderClient(context) {

    @SuppressLint("MissingPermission")
    override fun getLastLocation(): Task<Location> {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The task is already complete when returned, whereas Play services completes it later.
        return Tasks.forResult(
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        )
    }
}
