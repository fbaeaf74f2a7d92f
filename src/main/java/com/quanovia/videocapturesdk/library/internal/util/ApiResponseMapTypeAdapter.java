/*
 * Gson deserializer that turns a JSON object into an ApiResponseMap by having the context
 * deserialize it as a Map<String, Object> and wrapping the result.
 */
package com.quanovia.videocapturesdk.library.internal.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.quanovia.videocapturesdk.library.ApiResponseMap;

import java.lang.reflect.Type;
import java.util.Map;

public class ApiResponseMapTypeAdapter implements JsonDeserializer<ApiResponseMap> {
    @Override
    public ApiResponseMap deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return deserializeMap(json, typeOfT, context);
    }

    public ApiResponseMap deserializeMap(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null) {
            return null;
        }

        // The anonymous TypeToken subclass keeps the generic type arguments that a plain class
        // literal would lose.
        final Type type = new TypeToken<Map<String, Object>>() {}.getType();
        // getAsJsonObject throws IllegalStateException for arrays and primitives.
        final Map<String, Object> map = context.deserialize(json.getAsJsonObject(), type);
        if (map != null) {
            return new ApiResponseMap(map);
        }

        return null;
    }
}
