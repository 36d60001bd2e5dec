/*
 * Retrofit endpoint that POSTs a tracked-event body to data/ingest, passing the caller's token as
 * the Authorization header.
 */
package app.ingest;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface IngestService {

    /**
     * The Content-Type header labels the body as newline-delimited JSON.
     */
    @Headers("Content-Type: application/x-ndjson")
    @POST("data/ingest")
    @NotNull
    Call<Void> ingest(@Header("Authorization") @NotNull String token, @Body @NotNull MainTrackEventBody body);

}
