/*
 * Hands Gson the TypeAdapterFactory that the auto-value-gson processor generates from this
 * annotated abstract class.
 */
package com.garvidor.library.util;

import com.google.gson.TypeAdapterFactory;
import com.ryanharter.auto.value.gson.GsonTypeAdapterFactory;

@GsonTypeAdapterFactory
public abstract class GarvidorTypeAdapterFactory implements TypeAdapterFactory {
    public static TypeAdapterFactory create() {
        return new AutoValueGson_GarvidorTypeAdapterFactory();
    }
}
