// Stand-in for the repackaged okhttp helper library's built request: execute() sends it
// with the real okhttp3 and reports to the Callback on the main thread. A failed request,
// an HTTP status outside 2xx or a body the callback cannot parse reaches onError; a call
// cancelled through OkHttpUtils.cancelTag reports nothing.
package com.okhttp.request;

import com.okhttp.callbacks.Callback;
import com.okhttp.utils.OkHttpUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class RequestCall {

    /**
     * Every callback gets id 0 in this stub, whereas the library's RequestCall passes on the id
     * set through the request builder's id(...) call.
     */
    private static final int ID = 0;

    private final Request request;
    private final Exception buildError;

    public RequestCall(Request request) {
        this.request = request;
        this.buildError = null;
    }

    public RequestCall(Exception buildError) {
        this.request = null;
        this.buildError = buildError;
    }

    public <T> void execute(final Callback<T> callback) {
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        if (request == null) {
            utils.runOnMain(new Runnable() {
                public void run() {
                    callback.onError(null, buildError, ID);
                    callback.onAfter(ID);
                }
            });
            return;
        }
        utils.runOnMain(new Runnable() {
            public void run() {
                callback.onBefore(request, ID);
            }
        });
        Request sent = request;
        if (request.body() != null) {
            sent = request.newBuilder()
                    .method(request.method(), new ProgressBody(request.body(), callback, utils))
                    .build();
        }
        utils.getOkHttpClient().newCall(sent).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    final T result = callback.parseNetworkResponse(response, ID);
                    // A result parsed after cancellation is dropped silently here; the library's
                    // RequestCall instead reports a cancelled call to onError and then onAfter.
                    if (call.isCanceled()) {
                        return;
                    }
                    utils.runOnMain(new Runnable() {
                        public void run() {
                            callback.onResponse(result, ID);
                            callback.onAfter(ID);
                        }
                    });
                } catch (Exception e) {
                    deliverError(call, e);
                } finally {
                    response.close();
                }
            }

            private void deliverError(final Call call, final Exception e) {
                // The library's RequestCall hands a cancelled call's failure to onError and
                // onAfter, but this stub says nothing once the call is cancelled.
                if (call.isCanceled()) {
                    return;
                }
                utils.runOnMain(new Runnable() {
                    public void run() {
                        callback.onError(call, e, ID);
                        callback.onAfter(ID);
                    }
                });
            }
        });
    }

    /** Passes the body on and reports each whole percent written to inProgress. */
    private static class ProgressBody extends RequestBody {

        private final RequestBody body;
        private final Callback<?> callback;
        private final OkHttpUtils utils;

        ProgressBody(RequestBody body, Callback<?> callback, OkHttpUtils utils) {
            this.body = body;
            this.callback = callback;
            this.utils = utils;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;
                int lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final int percent = total > 0 ? (int) (written * 100 / total) : 100;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        utils.runOnMain(new Runnable() {
                            public void run() {
                                callback.inProgress(percent / 100f, total, ID);
                            }
                        });
                    }
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }
}
