// Stand-in for the repackaged okhttp helper library's Gson deserializer; hands on to Gson.
package com.okhttp.sample_okhttp;

import com.google.gson.Gson;
import com.okhttp.callbacks.IGenericsSerializator;

import java.lang.reflect.Type;

public class JsonGenericsSerializator implements IGenericsSerializator {

    private final Gson gson = new Gson();

    @Override
    public <T> T transform(String response, Type type) {
        return gson.fromJson(response, type);
    }
}
