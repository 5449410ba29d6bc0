// Stand-in for the repackaged okhttp helper library's string callback: the body as text.
package com.okhttp.callbacks;

import java.io.IOException;

import okhttp3.Response;

public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws IOException {
        return response.body().string();
    }
}
