/*
 * Validates an SDK token: a non-empty value is logged as received, while null or an empty string
 * throws IllegalAccessException.
 */
package app.log

import android.util.Log
import app.ingest.EventTracker

class BenshiLog {
    private var lastMessage: String? = null
    private var tag = ""

    private val tracker = EventTracker()

    fun logSdkToken(sdkToken: String?) {
        if (sdkToken?.isNotEmpty() == true) {
          Log.d("BenshiEventTrack", "SDK Access Token received")
        } else {
          throw IllegalAccessException("Please call BenshiLog.init with your SDK Access Token")
        }
    }
}
