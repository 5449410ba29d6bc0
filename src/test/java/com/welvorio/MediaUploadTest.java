/*
 * Exercises the page's media features end to end: video upload to a VOD path named by the file's
 * MD5, photo and video capture, sound recording, and album picking with optional cropping. Each
 * test plays the device's side itself. It pops the activity intent the page started, starts or
 * answers it, and feeds the result back with receiveResult. It then waits for the page's listener
 * event and downloads the returned URL to compare bytes with what was written. A local HttpServer
 * placed in front of the token endpoint lets one test hand out an already expired security token.
 * The helpers at the end build deterministic files, small JPEGs and MD5 digests, and fetch URLs
 * with OkHttp.
 */
package com.welvorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cjt2325.cameralibrary.CameraActivity;
import com.sun.net.httpserver.HttpServer;
import com.welvorio.activity.ClipPictureActivity;
import com.welvorio.activity.WebMediaActivity;
import com.welvorio.utils.PermissionUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest extends AppHarness {

    @Test
    public void uploadVideoSendsTheVodUrlAndCover() throws Exception {
        WebPageModule page = signedInPage("t3-video");
        listen(page, "uploadVideoListener");
        // A 1200 KiB video and a 3000-byte cover, each filled with bytes seeded by its size.
        File video = write(page, "clip.mp4", 1200 * 1024);
        File cover = write(page, "cover.jpg", 3000);
        request(page, "uploadVideo", new JSONObject().put("video", video.getPath()).put("cover", cover.getPath()));
        JSONObject got = awaitEvent(page, "uploadVideoListener");

        // The video is stored under /files/vod/ with its own MD5 as name, so the expected URL can
        // be computed from the local file.
        assertEquals(server.domain() + "/files/vod/" + md5(video) + ".mp4", got.getString("video"));
        // The cover URL's path is read as a local file, whose bytes must match the cover sent.
        assertArrayEquals(Files.readAllBytes(cover.toPath()), Files.readAllBytes(new File(Uri.parse(got.getString("cover")).getPath()).toPath()));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress text ends at its final count, and the dialog is closed by the time the
        // event arrives.
        assertEquals("正在上传 100/100", ((TextView) progress.findViewById(R.id.progress_text)).getText().toString());
        assertFalse(progress.isShowing());
    }

    @Test
    public void uploadVideoFailsWithoutFileSessionOrTokenServerAndRefreshesAnExpiredToken() throws Exception {
        JSONObject user = register("t3-sts");
        WebPageModule page = openPage();
        request(page, "login", user);
        listen(page, "uploadVideoListener");
        File cover = write(page, "cover.jpg", 500);
        // First attempt: the video path names no file.
        JSONObject files = new JSONObject().put("video", new File(page.getCacheDir(), "gone.mp4").getPath()).put("cover", cover.getPath());
        request(page, "uploadVideo", files);
        awaitToast("上传失败");

        // Second attempt: the same session with user id 999 swapped in, and a real video file
        // written now, so only the changed id can cause the failure.
        request(page, "login", new JSONObject(user.toString()).put("id", "999"));
        files.put("video", write(page, "clip.mp4", 800).getPath());
        request(page, "uploadVideo", files);
        awaitToast("上传失败");

        // the token server answers with an error status: the loading dialog closes too
        request(page, "login", new JSONObject(user.toString()).put("domain", server.domain() + "/none"));
        request(page, "uploadVideo", files);
        awaitToast("上传失败");
        runFor(20);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the backend's STS answers through a proxy whose first token has already expired
        final AtomicInteger sts = new AtomicInteger();
        String host = Uri.parse(server.domain()).getHost();
        // Binds to the same host as the test server on a free port, chosen by passing port 0.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(host, 0), 0);
        proxy.createContext("/storage/createSecurityToken", ex -> {
            // Every call is fetched again with GET from the real token endpoint on the test
            // server, and its body is passed on.
            String body = get(server.domain() + ex.getRequestURI());
            // Only the first answer has its Expiration field replaced by a time long past, so the
            // first token the app gets is already expired.
            if (sts.getAndIncrement() == 0) {
                body = body.replaceAll("\"Expiration\":\"[^\"]*\"", "\"Expiration\":\"2000-01-01T00:00:00Z\"");
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the client reads the body as written.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        proxy.start();
        try {
            // Pointing the login domain at the proxy routes the token requests through it.
            request(page, "login", new JSONObject(user.toString()).put("domain", "http://" + host + ":" + proxy.getAddress().getPort()));
            request(page, "uploadVideo", files);
            assertTrue(awaitEvent(page, "uploadVideoListener").getString("video").endsWith(md5(new File(files.getString("video"))) + ".mp4"));
            // Two token requests are seen: the expired one and a second one, after which the
            // upload succeeds.
            assertEquals(2, sts.get());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            proxy.stop(0);
        }
    }

    @Test
    public void recordVideoUploadsTheCaptureOrTheRecording() throws Exception {
        WebPageModule page = signedInPage("t3-camera");
        listen(page, "openAlbumListener", "uploadVideoListener");
        // Type 1 with a 3 to 10 second range, reused for both shots.
        JSONObject times = new JSONObject().put("type", 1).put("minTime", 3).put("maxTime", 10);

        request(page, "recordVideo", times);
        // Button 1 yields a picture path, which the page uploads and reports on openAlbumListener.
        Intent data = shoot(page, 1);
        File picture = new File(data.getStringExtra("picturePath"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), download(awaitEvent(page, "openAlbumListener").getString("url")));

        request(page, "recordVideo", times);
        // Button 2 yields a video path, reported on uploadVideoListener with the MD5-named VOD
        // URL.
        data = shoot(page, 2);
        File video = new File(data.getStringExtra("videoPath"));
        assertEquals(server.domain() + "/files/vod/" + md5(video) + ".mp4", awaitEvent(page, "uploadVideoListener").getString("video"));
    }

    @Test
    public void recordSoundStopsOnBackOrAtMaxTimeAndUploadsOnlyARecording() throws Exception {
        WebPageModule page = signedInPage("t3-sound");
        listen(page, "recordSoundListener");

        // Back stops it; Robolectric's recorder wrote nothing, so nothing is uploaded
        request(page, "recordSound", new JSONObject().put("minTime", 1).put("maxTime", 60));
        shadowOf(Looper.getMainLooper()).idle();
        // The recorder view exists while recording.
        assertNotNull(find(page, R.id.voice_recorder));
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(page, R.id.voice_recorder));
        // Back closes only the recorder, not the page.
        assertFalse(page.isFinishing());

        // maxTime stops it; the test writes what the microphone would have
        request(page, "recordSound", new JSONObject().put("minTime", 1).put("maxTime", 5));
        shadowOf(Looper.getMainLooper()).idle();
        // Recordings are found in the temp folder by their _AMR.amr suffix; after sorting by path,
        // the last match is the one that receives the bytes the upload must return.
        File[] amr = new File(page.getExternalCacheDir(), "temp").listFiles((dir, name) -> name.endsWith("_AMR.amr"));
        Arrays.sort(amr);
        byte[] sound = "#!AMR\n recorded".getBytes(StandardCharsets.UTF_8);
        Files.write(amr[amr.length - 1].toPath(), sound);
        // 4900 ms is short of maxTime 5 s, so the recorder is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNotNull(find(page, R.id.voice_recorder));
        // Waiting for the event lets the 5 s limit pass; the recording stops, is uploaded and the
        // recorder closes.
        String url = awaitEvent(page, "recordSoundListener").getString("url");
        assertNull(find(page, R.id.voice_recorder));
        // The upload lands under /files/ with a name starting 1_.
        assertTrue(url, url.startsWith(server.domain() + "/files/1_"));
        assertArrayEquals(sound, download(url));
    }

    /** A device's recorder, whose stop fails on a recording too short to keep. */
    @Implements(MediaRecorder.class)
    public static class TooShortRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Every stop throws, as a device does for a recording too short to keep.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = TooShortRecorder.class)
    public void recordSoundTooShortToStopStillClosesTheRecorder() throws Exception {
        WebPageModule page = signedInPage("t3-short");
        request(page, "recordSound", new JSONObject().put("minTime", 1).put("maxTime", 60));
        shadowOf(Looper.getMainLooper()).idle();
        // Back must still close the recorder when stop fails.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(page, R.id.voice_recorder));
    }

    @Test
    public void openAlbumPicksOneImageClipsAndUploadsIt() throws Exception {
        // Camera permissions are granted first; this test handles no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.camera);
        WebPageModule page = signedInPage("t3-album");
        listen(page, "openAlbumListener");
        request(page, "openAlbum", new JSONObject().put("type", 1));
        // Type 1 opens the in-app picker for one image.
        Intent media = next(WebMediaActivity.class);
        assertEquals(1, media.getIntExtra("maxstr", 0));
        assertEquals("img", media.getStringExtra("type"));

        File photo = jpeg(new File(page.getCacheDir(), "picked.jpg"));
        // The picker answers with the picked path in ImageUrl, and the page moves on to cropping
        // it.
        shadowOf(page).receiveResult(media, Activity.RESULT_OK, new Intent().putExtra("ImageUrl", photo.getPath()));
        Intent clip = next(ClipPictureActivity.class);
        assertEquals(photo.getPath(), clip.getStringExtra("path"));
        Activity clipper = start(ClipPictureActivity.class, clip);
        // Confirming sets the clipper's result, which carries the clipped file's path in
        // clipPicture and is handed back to the page.
        clipper.findViewById(R.id.tv_confirm).performClick();
        Intent clipped = shadowOf(clipper).getResultIntent();
        shadowOf(page).receiveResult(clip, Activity.RESULT_OK, clipped);

        String url = awaitEvent(page, "openAlbumListener").getString("url");
        // The upload is the clipped image, not the picked one.
        assertArrayEquals(Files.readAllBytes(new File(clipped.getStringExtra("clipPicture")).toPath()), download(url));
    }

    @Test
    public void openAlbumChooserGalleryAndCameraFollowCrop() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.camera);
        WebPageModule page = signedInPage("t3-chooser");
        listen(page, "openAlbumListener");

        // the device's gallery holds a picture in the host's media store
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The row is inserted with a name and MIME type, then JPEG bytes are written to it.
        Uri picture = page.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        byte[] galleryBytes = jpeg(page.getContentResolver().openOutputStream(picture));
        // Type 0 shows a chooser listing the media_list_dialog entries; item 0 leads to the system
        // gallery.
        request(page, "openAlbum", new JSONObject().put("type", 0).put("crop", 0));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(page.getResources().getStringArray(R.array.media_list_dialog), shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(0);
        Intent pick = nextIntent();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The gallery answers with the content URI, and with crop 0 the page uploads those bytes
        // unchanged.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(galleryBytes, download(awaitEvent(page, "openAlbumListener").getString("url")));

        // the camera writes its photo through the app's FileProvider
        request(page, "openAlbum", new JSONObject().put("type", 2).put("crop", 0));
        // Type 2 with crop 0 goes straight to the camera, and the captured photo is uploaded
        // unchanged.
        byte[] photo = takePhoto(page);
        assertArrayEquals(photo, download(awaitEvent(page, "openAlbumListener").getString("url")));

        // With crop 1 the camera photo goes to ClipPictureActivity instead, whose path holds the
        // captured bytes.
        request(page, "openAlbum", new JSONObject().put("type", 2).put("crop", 1));
        photo = takePhoto(page);
        assertArrayEquals(photo, Files.readAllBytes(new File(next(ClipPictureActivity.class).getStringExtra("path")).toPath()));
    }

    /** Acts as the device's camera: writes a photo to the capture request's output and answers OK. */
    private byte[] takePhoto(WebPageModule page) throws IOException {
        // The request must be an image capture whose output URI uses the app's authority plus
        // .provider.
        Intent capture = nextIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(page.getPackageName() + ".provider", output.getAuthority());
        byte[] photo = jpeg(page.getContentResolver().openOutputStream(output));
        // No result data is passed back, so the page has to read the photo from the output URI it
        // chose.
        shadowOf(page).receiveResult(capture, Activity.RESULT_OK, null);
        return photo;
    }

    /** Presses the camera stand-in's button (1 photo, 2 video) and hands its result to the page. */
    private Intent shoot(WebPageModule page, int button) throws Exception {
        // The page must have started CameraActivity; that intent is then started for real so its
        // buttons get a layout.
        Intent request = next(CameraActivity.class);
        Activity camera = start(CameraActivity.class, request);
        ((ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
        Intent data = shadowOf(camera).getResultIntent();
        // The camera's own result code and data go back under the original request.
        shadowOf(page).receiveResult(request, shadowOf(camera).getResultCode(), data);
        return data;
    }

    private static Intent nextIntent() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Pops the next started activity and fails with a message when the page started none.
        assertNotNull("no activity was started", next);
        return next;
    }

    private static Intent next(Class<?> screen) {
        Intent next = nextIntent();
        // Also checks which activity class was started.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static File write(Activity page, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeded by size, so a given size always gives the same bytes and the same digest.
        new Random(size).nextBytes(bytes);
        File file = new File(page.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static File jpeg(File file) throws IOException {
        // The stream is closed by the overload below.
        jpeg(new FileOutputStream(file));
        return file;
    }

    /** Writes a small JPEG to the stream, closes it and gives its bytes. */
    private static byte[] jpeg(OutputStream stream) throws IOException {
        // A 64 by 48 bitmap in one colour, compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        // The given stream is closed here, even when the write fails; the returned array holds the
        // same bytes as were written.
        try (OutputStream out = stream) {
            out.write(bytes.toByteArray());
        }
        return bytes.toByteArray();
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            // Two lowercase hex digits per byte, 32 characters for a 16-byte MD5 digest.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String get(String url) throws IOException {
        // A synchronous GET with a fresh client, reading the body as text.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    private static byte[] download(String url) throws IOException {
        // Like get, but reads raw bytes for comparison.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }
}
