// Stand-in for the Aliyun short-video (VOD) upload SDK's callback; called on the main thread.
package com.alibaba.sdk.android.vod.upload;

public interface VODSVideoUploadCallback {

    void onUploadSucceed(String videoId, String imageUrl);

    void onUploadFailed(String code, String message);

    void onUploadProgress(long uploadedSize, long totalSize);

    /** The STS token has expired; the upload waits for VODSVideoUploadClient.refreshSTSToken. */
    void onSTSTokenExpried();

    void onUploadRetry(String code, String message);

    void onUploadRetryResume();
}
