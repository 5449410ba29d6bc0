// Stand-in for the repackaged okhttp helper library's GET request builder.
package com.okhttp.builder;

import com.okhttp.request.RequestCall;

import okhttp3.Request;

public class GetBuilder {

    private String url;

    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestCall build() {
        try {
            return new RequestCall(new Request.Builder().url(url).get().build());
        } catch (RuntimeException e) {
            // a missing or malformed URL reaches the callback's onError
            return new RequestCall(e);
        }
    }
}
