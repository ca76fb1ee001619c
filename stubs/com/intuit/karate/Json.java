// Stand-in for Karate's Json (the host, not used here): JSON text to and from Java maps, through Gson.
package com.intuit.karate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.Map;

public class Json {

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final Object value;

    private Json(Object value) {
        this.value = value;
    }

    public static Json of(Object value) {
        return new Json(value instanceof String ? GSON.fromJson((String) value, Object.class) : value);
    }

    public Map<String, Object> asMap() {
        return (Map) value;
    }

    @Override
    public String toString() {
        return GSON.toJson(value);
    }

}
