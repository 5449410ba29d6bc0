// Stand-in for the repackaged okhttp helper library's callback (not served by any registry).
// All methods are called on the main thread by RequestCall.execute.
package com.okhttp.callbacks;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Before the request is sent. */
    public void onBefore(Request request, int id) {
    }

    /** After onResponse or onError. */
    public void onAfter(int id) {
    }

    /** Upload progress of the request body: progress 0..1 of total bytes. */
    public void inProgress(float progress, long total, int id) {
    }

    /** Turns a successful response into the result; runs on the network thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
