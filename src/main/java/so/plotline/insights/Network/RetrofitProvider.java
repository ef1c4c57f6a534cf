/*
 * Builds one Retrofit instance and caches it, rebuilding only when Plotline's endpoint differs
 * from the one it was built for. api() creates a new UploadApi proxy from it on every call. init
 * must have set the endpoint before the first request.
 */
package so.plotline.insights.Network;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import so.plotline.insights.Plotline;

/**
 * One Retrofit for the endpoint that the host gave to init. Every request carries the API key and
 * the user id; answers are delivered on the main thread.
 */
public class RetrofitProvider {
    public static Retrofit retrofit;
    public static String retrofitEndpoint;

    public static synchronized Retrofit getRetrofit() {
        String endpoint = Plotline.getInstance().getEndpoint();
        if (retrofit == null || !endpoint.equals(retrofitEndpoint)) {
            // The interceptor reads the key and user id from Plotline on each request, so later
            // changes apply without a rebuild; a null value is sent as the text "null".
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Plotline plotline = Plotline.getInstance();
                return chain.proceed(chain.request().newBuilder()
                        .header("x-api-key", String.valueOf(plotline.getApiKey()))
                        .header("x-user-id", String.valueOf(plotline.getUserId()))
                        .build());
            }).build();
            Handler main = new Handler(Looper.getMainLooper());
            // The trailing slash lets relative paths such as v1/sdk/init resolve under the
            // endpoint's own path instead of replacing its last segment.
            retrofit = new Retrofit.Builder()
                    .baseUrl(endpoint.endsWith("/") ? endpoint : endpoint + "/")
                    .client(client)
                    .callbackExecutor(main::post)
                    .build();
            // Recorded after the build, so the next call sees a match and reuses this instance.
            retrofitEndpoint = endpoint;
        }
        return retrofit;
    }

    /**
     * create runs each time, so each call builds a fresh proxy over the shared client.
     */
    public static UploadApi api() {
        return getRetrofit().create(UploadApi.class);
    }
}
