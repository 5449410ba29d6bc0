// Stand-in for the Aliyun short-video (VOD) upload SDK's transfer settings. Only the retry count
// matters to the local stand-in; the timeouts are kept for the callers.
package com.alibaba.sdk.android.vod.upload.session;

public class VodHttpClientConfig {
    private int maxRetryCount;
    private int connectionTimeout;
    private int socketTimeout;

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public static class Builder {
        private final VodHttpClientConfig config = new VodHttpClientConfig();

        public Builder setMaxRetryCount(int count) {
            config.maxRetryCount = count;
            return this;
        }

        public Builder setConnectionTimeout(int ms) {
            config.connectionTimeout = ms;
            return this;
        }

        public Builder setSocketTimeout(int ms) {
            config.socketTimeout = ms;
            return this;
        }

        public VodHttpClientConfig build() {
            return config;
        }
    }
}
