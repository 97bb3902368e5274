/*
 * Builds one Retrofit service from the nested Service interface and forwards each IApiClient call
 * to it. Each call adds what its endpoint needs: the grant type, the "Bearer " prefix or a JSON
 * body. Every call returns an RxJava type, so no request is sent until it is subscribed. An upload
 * first reads the whole content URI into memory, then posts it as a multipart form.
 */
package com.garvidor.library.apiclient;

import android.content.Context;
import android.net.Uri;

import com.garvidor.library.BuildConfig;
import com.garvidor.library.apiclient.models.UploadResponse;
import com.garvidor.library.apiclient.models.auth.AccessToken;
import com.garvidor.library.apiclient.models.registration.RegistrationRequest;
import com.garvidor.library.apiclient.models.registration.RegistrationResponse;
import com.garvidor.library.util.FileUtils;
import com.garvidor.library.util.GarvidorTypeAdapterFactory;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Retrofit client of the messaging HTTP API. The base URL is BuildConfig.SERVER_API unless the
 * setting (system property) {@value #BASE_URL_SETTING} names another one.
 */
@Singleton
public class ApiClient implements IApiClient {
    /**
     * The system property is read once, in the constructor, so setting it after the client is
     * built has no effect on that instance.
     */
    public static final String BASE_URL_SETTING = "garvidor.api.url";

    private final Service service;

    /**
     * Retrofit generates the implementation of this interface. Each path is relative, so it
     * resolves under the base URL's path.
     */
    interface Service {
        @POST("api/v1/registrations")
        Single<RegistrationResponse> register(@Header("X-App-Key") String appKey, @Body RegistrationRequest request);

        /**
         * FormUrlEncoded sends the three fields as an application/x-www-form-urlencoded body
         * instead of JSON.
         */
        @FormUrlEncoded
        @POST("oauth/token")
        Single<AccessToken> token(@Field("grant_type") String grantType, @Field("client_id") String clientId, @Field("client_secret") String clientSecret);

        /**
         * The registration id fills the {id} segment of the path, and the map is sent as the JSON
         * body.
         */
        @PUT("api/v1/registrations/{id}/push-token")
        Completable pushToken(@Header("Authorization") String authorization, @Path("id") int registrationId, @Body Map<String, String> body);

        /**
         * Multipart sends the file part as multipart/form-data.
         */
        @Multipart
        @POST("api/v1/files")
        Single<UploadResponse> upload(@Header("Authorization") String authorization, @Part MultipartBody.Part file);
    }

    @Inject
    public ApiClient() {
        String baseUrl = System.getProperty(BASE_URL_SETTING, BuildConfig.SERVER_API);
        service = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(new OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .registerTypeAdapterFactory(GarvidorTypeAdapterFactory.create())
                        .create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Service.class);
    }

    @Override
    public Single<RegistrationResponse> register(String appKey, RegistrationRequest request) {
        return service.register(appKey, request);
    }

    @Override
    public Single<AccessToken> getAccessToken(String clientId, String clientSecret) {
        // Uses the OAuth2 client_credentials grant, so only the client id and secret are needed.
        return service.token("client_credentials", clientId, clientSecret);
    }

    @Override
    public Completable updatePushToken(String accessToken, int registrationId, String pushToken) {
        // For example, the token "abc" is sent as "Authorization: Bearer abc" with the body
        // {"pushToken": "..."}.
        return service.pushToken("Bearer " + accessToken, registrationId, Collections.singletonMap("pushToken", pushToken));
    }

    @Override
    public Maybe<UploadResponse> upload(Context context, String accessToken, Uri uri) {
        // fromCallable defers the name lookup, the MIME lookup and the read until subscription. An
        // IOException from them fails the stream before any request is made. If the MIME string is
        // not a valid media type, MediaType.parse returns null and the part is sent without a
        // content type. toMaybe turns the upload's single answer into a Maybe.
        return Single.fromCallable(() -> MultipartBody.Part.createFormData("file", FileUtils.getFileName(context, uri),
                        RequestBody.create(MediaType.parse(FileUtils.getMimeType(context, uri)), read(context, uri))))
                .flatMap(part -> service.upload("Bearer " + accessToken, part))
                .toMaybe();
    }

    /**
     * Reads the whole content behind the URI into one array, so file size is bounded by the heap.
     */
    private static byte[] read(Context context, Uri uri) throws IOException {
        // try-with-resources closes the stream on every path, including when an exception is
        // thrown.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // ContentResolver.openInputStream can return null, so that case is turned into a
            // FileNotFoundException naming the URI.
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop. Only the bytes read
            // on each pass are copied from the 8 KB buffer.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
