/*
 * Gives response bodies a common base plus a Gson adapter factory that keeps an annotated
 * subclass's whole server body as one JsonElement. Reading creates an empty instance and stores
 * the parsed tree; writing emits that tree, so {"a":1} comes back as {"a":1}.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Base of every response body.
 */
public class DtoPrResponse {

    /** The server's body, kept only by the subclasses that carry {@code @JsonAdapter(PassedOn.class)}. */
    private transient JsonElement passedOn;

    /** Reads and writes a body as the server sends it, key by key. */
    public static class PassedOn implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Fetched once per created adapter and shared by read and write.
            TypeAdapter<JsonElement> keys = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T body) throws IOException {
                    keys.write(out, ((DtoPrResponse) body).passedOn);
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    try {
                        // Needs a no-argument constructor; reflective failures are rethrown as
                        // IOException.
                        DtoPrResponse body = (DtoPrResponse) type.getRawType().getDeclaredConstructor().newInstance();
                        // Only passedOn is filled, so fields a subclass declares stay at their
                        // defaults.
                        body.passedOn = keys.read(in);
                        return (T) body;
                    } catch (ReflectiveOperationException e) {
                        throw new IOException(e);
                    }
                }
            };
        }
    }
}
