/*
 * Handles the result of an asynchronous event upload: any HTTP response is only logged as success
 * or failure.
 */
package app.ingest

import android.content.Context
import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EventCallback(val tracker: EventTracker, val context: Context, private val eventBody: MainTrackEventBody) :
    Callback<Void?> {
    override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
        if (response.isSuccessful) {
           Log.d("BenshiEventTrack", "Event Recorded.")
        } else {
           Log.d("BenshiEventTrack", "Event Tracking Failed.")
        }
    }

    /**
     * On a transport failure such as a timeout, the call is cancelled and the same body is handed
     * back to the tracker's local cache.
     */
    override fun onFailure(call: Call<Void?>, throwable: Throwable) {
        call.cancel()
        tracker.cacheEvent(context, eventBody)
    }
}
