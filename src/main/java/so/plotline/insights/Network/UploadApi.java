package so.plotline.insights.Network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/** The backend's calls: JSON posted to a path of the endpoint, and files put to an upload URL. */
public interface UploadApi {
    @PUT
    Call<ResponseBody> upload(@Url String url, @Body RequestBody body);

    @POST
    Call<ResponseBody> post(@Url String path, @Body RequestBody body);
}
