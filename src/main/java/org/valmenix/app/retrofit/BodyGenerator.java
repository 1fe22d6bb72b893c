/*
 * Builds a JSON request body: each put adds or replaces one property on a single JsonObject and
 * returns the builder for chaining, and toTypedInput serializes it.
 */
package org.valmenix.app.retrofit;

import com.google.gson.JsonObject;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Collects key-value pairs into one JSON object for a request body.
 */
public class BodyGenerator {

    private final JsonObject mBody = new JsonObject();

    public BodyGenerator put(String key, String value) {
        mBody.addProperty(key, value);
        return this;
    }

    public BodyGenerator put(String key, long value) {
        mBody.addProperty(key, value);
        return this;
    }

    public TypedInput toTypedInput() {
        // getBytes() with no argument encodes in the platform's default charset.
        return new TypedByteArray("application/json", mBody.toString().getBytes());
    }

}
