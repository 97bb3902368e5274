package com.garvidor.library.apiclient.models;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

/**
 * The API's answer to a file upload: where the file can be downloaded.
 */
@AutoValue
public abstract class UploadResponse {
    public abstract String remoteUrl();

    public static TypeAdapter<UploadResponse> typeAdapter(Gson gson) {
        return new AutoValue_UploadResponse.GsonTypeAdapter(gson);
    }
}
