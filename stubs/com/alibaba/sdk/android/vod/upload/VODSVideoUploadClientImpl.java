// Stand-in for the Aliyun short-video (VOD) upload service (a cloud service). A small working
// replacement: a folder in the app's files dir ("vod_bucket") stands for the bucket. The video and
// its cover are copied there part by part (partSize) on a worker thread; the video id is the MD5 of
// the video's bytes, the cover's URL is its file:// URL. STS credentials are checked for presence and
// for an Expiration in the past (ISO 8601 UTC; a time that can't be read counts as not expired).
// Callbacks run on the main thread.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.vod.upload.common.utils.StringUtil;
import com.alibaba.sdk.android.vod.upload.model.SvideoInfo;
import com.alibaba.sdk.android.vod.upload.session.VodSessionCreateInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class VODSVideoUploadClientImpl implements VODSVideoUploadClient {

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private File bucket;
    private volatile Upload current;
    private boolean paused;

    public VODSVideoUploadClientImpl(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void init() {
        bucket = new File(context.getFilesDir(), "vod_bucket");
        bucket.mkdirs();
    }

    @Override
    public synchronized void uploadWithVideoAndImg(VodSessionCreateInfo info, VODSVideoUploadCallback callback) {
        if (bucket == null) {
            init();
        }
        Upload upload = new Upload(info, callback);
        current = upload;
        if (StringUtil.isEmpty(info.getAccessKeyId()) || StringUtil.isEmpty(info.getAccessKeySecret())
                || StringUtil.isEmpty(info.getSecurityToken()) || StringUtil.isEmpty(info.getExpriedTime())) {
            fail(upload, "MissingCredentials", "STS credentials are missing");
            return;
        }
        if (info.getVideoPath() == null || info.getImagePath() == null
                || !upload.video.isFile() || !upload.cover.isFile() || upload.video.length() == 0) {
            fail(upload, "FileNotExist", "video or cover file is missing or empty");
            return;
        }
        startWorker();
    }

    @Override
    public synchronized void refreshSTSToken(String accessKeyId, String accessKeySecret, String securityToken, String expriedTime) {
        if (current == null || current.finished) {
            return;
        }
        if (StringUtil.isEmpty(accessKeyId) || StringUtil.isEmpty(accessKeySecret)
                || StringUtil.isEmpty(securityToken) || StringUtil.isEmpty(expriedTime)) {
            fail(current, "MissingCredentials", "STS credentials are missing");
            return;
        }
        current.expriedTime = expriedTime;
        if (current.waitingForToken) {
            current.waitingForToken = false;
            startWorker();
        }
    }

    @Override
    public synchronized void pause() {
        paused = true;
    }

    @Override
    public synchronized void resume() {
        paused = false;
        if (current != null && !current.waitingForToken) {
            startWorker();
        }
    }

    @Override
    public synchronized void release() {
        current = null;
    }

    private synchronized void startWorker() {
        final Upload upload = current;
        if (upload == null || upload.running || upload.finished || paused) {
            return;
        }
        upload.running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                work(upload);
            }
        }, "vod-upload").start();
    }

    private void work(final Upload upload) {
        int retries = 0;
        while (true) {
            synchronized (this) {
                if (upload != current || upload.finished) {
                    upload.running = false;
                    upload.videoPart.delete();
                    upload.coverPart.delete();
                    return;
                }
                if (paused) {
                    upload.running = false;
                    return;
                }
                if (isExpired(upload.expriedTime)) {
                    upload.running = false;
                    upload.waitingForToken = true;
                    post(upload, new Runnable() {
                        @Override
                        public void run() {
                            upload.callback.onSTSTokenExpried();
                        }
                    });
                    return;
                }
            }
            if (upload.done >= upload.total) {
                finish(upload);
                return;
            }
            try {
                copyPart(upload);
                if (retries > 0) {
                    retries = 0;
                    post(upload, new Runnable() {
                        @Override
                        public void run() {
                            upload.callback.onUploadRetryResume();
                        }
                    });
                }
            } catch (final IOException e) {
                // A failed local read or write of a part counts as a retry here. The Aliyun SDK
                // retries failed network requests for a part instead.
                if (retries++ < upload.info.getVodHttpClientConfig().getMaxRetryCount()) {
                    post(upload, new Runnable() {
                        @Override
                        public void run() {
                            upload.callback.onUploadRetry("UploadPartFailed", String.valueOf(e.getMessage()));
                        }
                    });
                    continue;
                }
                fail(upload, "UploadPartFailed", String.valueOf(e.getMessage()));
                return;
            }
            final long done = upload.done;
            post(upload, new Runnable() {
                @Override
                public void run() {
                    upload.callback.onUploadProgress(done, upload.total);
                }
            });
        }
    }

    /** Copies the next part of the video (then of the cover) and counts it only once written. */
    private void copyPart(Upload upload) throws IOException {
        long videoLength = upload.video.length();
        boolean inVideo = upload.done < videoLength;
        File source = inVideo ? upload.video : upload.cover;
        File target = inVideo ? upload.videoPart : upload.coverPart;
        long offset = inVideo ? upload.done : upload.done - videoLength;
        int size = (int) Math.min(Math.max(1, upload.info.getPartSize()), source.length() - offset);
        byte[] buffer = new byte[size];
        RandomAccessFile in = new RandomAccessFile(source, "r");
        try {
            in.seek(offset);
            in.readFully(buffer);
        } finally {
            in.close();
        }
        RandomAccessFile out = new RandomAccessFile(target, "rw");
        try {
            out.seek(offset);
            out.write(buffer);
        } finally {
            out.close();
        }
        if (inVideo) {
            upload.digest.update(buffer);
        }
        upload.done += size;
    }

    private void finish(final Upload upload) {
        StringBuilder id = new StringBuilder();
        for (byte b : upload.digest.digest()) {
            id.append(String.format(Locale.US, "%02x", b));
        }
        final String videoId = id.toString();
        String coverName = upload.cover.getName();
        int dot = coverName.lastIndexOf('.');
        File video = new File(bucket, videoId + ".mp4");
        File cover = new File(bucket, videoId + (dot >= 0 ? coverName.substring(dot) : ".jpg"));
        video.delete();
        cover.delete();
        if (!upload.videoPart.renameTo(video) || !upload.coverPart.renameTo(cover)) {
            fail(upload, "StoreFailed", "cannot store the uploaded files");
            return;
        }
        try {
            SvideoInfo about = upload.info.getSvideoInfo();
            JSONObject meta = new JSONObject();
            meta.put("title", about == null ? null : about.getTitle());
            meta.put("desc", about == null ? null : about.getDesc());
            meta.put("cateId", about == null ? 0 : about.getCateId());
            meta.put("transcode", upload.info.isTranscode());
            meta.put("requestId", upload.info.getRequestID());
            FileOutputStream out = new FileOutputStream(new File(bucket, videoId + ".json"));
            try {
                out.write(meta.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            fail(upload, "StoreFailed", String.valueOf(e.getMessage()));
            return;
        }
        final String imageUrl = Uri.fromFile(cover).toString();
        synchronized (this) {
            upload.finished = true;
            upload.running = false;
        }
        post(upload, new Runnable() {
            @Override
            public void run() {
                upload.callback.onUploadSucceed(videoId, imageUrl);
            }
        });
    }

    private void fail(final Upload upload, final String code, final String message) {
        synchronized (this) {
            upload.finished = true;
            upload.running = false;
        }
        upload.videoPart.delete();
        upload.coverPart.delete();
        post(upload, new Runnable() {
            @Override
            public void run() {
                upload.callback.onUploadFailed(code, message);
            }
        });
    }

    /** Runs a callback on the main thread unless the upload was released meanwhile. */
    private void post(final Upload upload, final Runnable callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (upload == current) {
                    callback.run();
                }
            }
        });
    }

    static boolean isExpired(String time) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(time).getTime() <= System.currentTimeMillis();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return false;
    }

    private class Upload {
        final VodSessionCreateInfo info;
        final VODSVideoUploadCallback callback;
        final File video;
        final File cover;
        final File videoPart;
        final File coverPart;
        final long total;
        final MessageDigest digest;
        volatile String expriedTime;
        long done;
        boolean running;
        boolean finished;
        boolean waitingForToken;

        Upload(VodSessionCreateInfo info, VODSVideoUploadCallback callback) {
            this.info = info;
            this.callback = callback;
            video = new File(String.valueOf(info.getVideoPath()));
            cover = new File(String.valueOf(info.getImagePath()));
            long stamp = System.nanoTime();
            videoPart = new File(bucket, stamp + ".video.part");
            coverPart = new File(bucket, stamp + ".cover.part");
            total = video.length() + cover.length();
            expriedTime = info.getExpriedTime();
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
