/*
 * Carries one tracked event, both as the upload request body and as an item in the cached list;
 * Gson writes each field under its short key, e.g. userId as u_id.
 */
package app.ingest

import com.google.gson.annotations.SerializedName

data class MainTrackEventBody(
    @SerializedName("u_id") var userId: String,
    @SerializedName("d_id") var deviceId: String,
    @SerializedName("os") var os: String,
    @SerializedName("sdk_ver") var sdkVersion: String,
    @SerializedName("online") var online: Boolean,
    @SerializedName("ts") var ts: String,
    @SerializedName("up") var uploadSpeed: Int,
    @SerializedName("down") var downSpeed: Int,
    @SerializedName("type") var eventType: Any,
    @SerializedName("name") var eventName: String,
    @SerializedName("props") var eventProperties: Any?
)
