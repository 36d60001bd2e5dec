/*
 * Builds tracked events and either uploads them over HTTP or appends them to a local Paper cache,
 * and separately fetches the device location. trackEvent builds a MainTrackEventBody from the
 * caller's values plus Settings. Depending on its save flag, it then either enqueues a Retrofit
 * upload, whose EventCallback caches the body on transport failure, or caches the body directly.
 * requestLocation checks permissions and provider state, then asks the fused provider for its last
 * location; a null result triggers a single fresh update delivered to the shared locationCallback.
 */
package app.ingest

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import app.settings.Settings
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import io.paperdb.Paper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class EventTracker {

    /**
     * Created on first use by requestLocation and replaced in onLocationReceived; lateinit throws
     * if it is read before either assigns it.
     */
    lateinit var locationClient: FusedLocationProviderClient
    /**
     * One callback instance is reused for every update request made by this tracker.
     */
    private val locationCallback = LocationUpdateCallback()

    inner class LocationUpdateCallback : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Any exception while reading the result is logged rather than passed to the location
            // service.
            try {
                val location = locationResult.lastLocation
                val latitude = location.latitude
                val longitude = location.longitude
            } catch (e: Exception) {
                Log.d("BenshiEventTrack",e.localizedMessage!!)
            }
        }
    }

    /**
     * Called from the lastLocation success listener: a non-null location is read directly, while a
     * null one starts a one-shot update request.
     */
    private fun onLocationReceived(context: Context, location: Location?) {
        if (location == null) {
            // An interval and fastest interval of 0 with numUpdates 1 ask for a single
            // high-accuracy fix as soon as possible instead of a periodic stream.
            val locationRequest = LocationRequest()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.interval = 0
            locationRequest.fastestInterval = 0
            locationRequest.numUpdates = 1

            locationClient = LocationServices.getFusedLocationProviderClient(context)
            // Results arrive at locationCallback on the calling thread's looper; when reached from
            // the success listener, that is the main thread.
            locationClient.requestLocationUpdates(
                locationRequest, locationCallback, Looper.myLooper()
            )

        } else {
            val latitude = location.latitude
            val longitude = location.longitude
        }
    }

    @SuppressLint("MissingPermission")
    fun requestLocation(context: Context) {
        // Both coarse and fine permissions must be granted; if either is missing, nothing is
        // requested and only a log line is written.
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Location counts as enabled if either the GPS or the network provider is on.
            val isLocationEnabled = (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))

            if (isLocationEnabled) {
                // lastLocation can succeed with null, which onLocationReceived turns into a fresh
                // update request.
                if (!::locationClient.isInitialized) {
                    locationClient = LocationServices.getFusedLocationProviderClient(context)
                }
                locationClient.lastLocation.addOnSuccessListener {
                    onLocationReceived(context, it)
                }
            } else {
                Log.d("BenshiEventTrack","Location is turned off by user")
            }
        } else {
            Log.d("BenshiEventTrack","Location Permission required to track user coordinates")
        }
    }

    fun trackEvent(
        context: Context,
        userId: String?,
        eventType: Any,
        eventName: String,
        eventProperties: Any?,
        sdkToken: String,
        save: Boolean
    ) {
        // Local time with milliseconds and a zone offset; Locale.ENGLISH keeps the digits ASCII
        // whatever the device locale.
        val timeStamp =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH).format(
                Calendar.getInstance().time
            )
        // A null or empty userId falls back to the device id, so u_id and d_id then carry the same
        // value.
        val userIdentifier = if (userId.isNullOrEmpty()) Settings.deviceId else userId
        // online is always true and both speed fields are fixed at 10 for every event built here.
        val eventBody = MainTrackEventBody(
            userIdentifier,
            Settings.deviceId,
            Settings.os,
            Settings.SDK_VERSION,
            true,
            timeStamp,
            10,
            10,
            eventType,
            eventName,
            eventProperties
        )

        // Send the event right away when requested, otherwise store it locally
        if (save) {
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BASIC

            // A new OkHttp client with 30-second connect, write and read timeouts and BASIC
            // logging is built for each sent event.
            val client: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build()
            // An empty Settings.host falls back to a built-in base URL.
            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(Settings.host.ifEmpty { "https://api-dev.example/v1/" })
                .addConverterFactory(GsonConverterFactory.create()).client(client).build()

            val ingestService: IngestService = retrofit.create(IngestService::class.java)
            val ingest = ingestService.ingest(sdkToken, eventBody)
            // enqueue returns at once; EventCallback runs later and caches this same body only if
            // the request fails in transport.
            ingest.enqueue(EventCallback(this, context, eventBody))
            // Gson writes the SerializedName keys such as u_id and ts, so the log shows the body
            // in its wire form.
            val json = Gson().toJson(eventBody)

            Log.d("BenshiEventTrack",json)
        } else {
            cacheEvent(context, eventBody)
        }
    }


    /**
     * Appends by reading the whole stored list, adding one element and writing the list back;
     * duplicates are kept, and a missing key reads as an empty list.
     */
    fun cacheEvent(context: Context, eventBody: MainTrackEventBody) {
        // Paper must be initialised before a book is opened, so it is initialised on every cache
        // write.
        Paper.init(context)
        val cacheList = Paper.book("PaperDbSdkKey").read("localSatsKey", ArrayList<MainTrackEventBody>())
        cacheList.add(eventBody)
        Paper.book("PaperDbSdkKey").write("localSatsKey", cacheList)
    }
}
