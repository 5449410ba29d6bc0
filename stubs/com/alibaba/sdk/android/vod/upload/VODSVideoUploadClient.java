// Stand-in for the Aliyun short-video (VOD) upload SDK's client interface; see VODSVideoUploadClientImpl.
package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.session.VodSessionCreateInfo;

public interface VODSVideoUploadClient {

    void init();

    void uploadWithVideoAndImg(VodSessionCreateInfo info, VODSVideoUploadCallback callback);

    void refreshSTSToken(String accessKeyId, String accessKeySecret, String securityToken, String expriedTime);

    void pause();

    void resume();

    void release();
}
