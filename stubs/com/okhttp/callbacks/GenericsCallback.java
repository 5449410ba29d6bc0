// Stand-in for the repackaged okhttp helper library's typed callback: the body is turned into
// the subclass's type argument T by the given IGenericsSerializator.
package com.okhttp.callbacks;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

public abstract class GenericsCallback<T> extends Callback<T> {

    private final IGenericsSerializator serializator;

    public GenericsCallback(IGenericsSerializator serializator) {
        this.serializator = serializator;
    }

    @Override
    public T parseNetworkResponse(Response response, int id) throws IOException {
        String body = response.body().string();
        T result = serializator.transform(body, resultType());
        // A null result from transform goes to onError here; the library's GenericsCallback passes
        // it on to onResponse as it is.
        if (result == null) {
            throw new IOException("Empty response body");
        }
        return result;
    }

    private Type resultType() {
        Class<?> c = getClass();
        while (c.getSuperclass() != GenericsCallback.class) {
            c = c.getSuperclass();
        }
        Type superType = c.getGenericSuperclass();
        if (!(superType instanceof ParameterizedType)) {
            throw new IllegalStateException("GenericsCallback needs a type argument");
        }
        return ((ParameterizedType) superType).getActualTypeArguments()[0];
    }
}
