/*
 * Exercises the host page's login, widget hot update, new-version download and image upload
 * requests end to end, against the test server that AppHarness starts before each test. Each test
 * opens a WebPageModule and sends a bridge request as a page would. It then drives the main looper
 * and real time with step, runFor or awaitEvent until the background HTTP, worker-thread or
 * download work lands. Finally it checks views, stored preferences, files on disk, toasts and
 * started intents. Whether the app counts as in front at login is set by faking the running-task
 * list. The helpers build zip archives and cache files, upload bytes to the server to get a URL,
 * and read results back.
 */
package com.welvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.welvorio.activity.MainActivity;
import com.welvorio.utils.FileUtils;
import com.welvorio.utils.SharedPreferencesUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Jobs 2 (login), 6 (hotUpdate), 7 (DownloadNewVersion) and 9 (uploadImgs) of WebPageModule. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndFilesTest extends AppHarness {

    /**
     * The Robolectric application shared by every test here; it supplies the cache dir, package
     * manager, system services and the queue of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Catches the bus events the app posts. */
    public static class Bus {
        /**
         * Synchronized because the subscriber may be called on whichever thread posts the event,
         * while the test thread reads the list.
         */
        final List<String> types = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Records only the code type of each MessageBus event, in arrival order.
         */
        @Subscribe
        public void on(MessageBus bus) {
            types.add(bus.getCodeType());
        }
    }

    @Test
    public void loginInFrontStoresUserAndShowsTaskMessages() throws Exception {
        // Makes the top running task the host page, so the login below takes the in-front branch.
        inFront(true);
        JSONObject user = register("t2front");
        WebPageModule page = openPage();
        request(page, "login", user);
        // The login request stores the registered user's token and the server's domain in the
        // app's user info.
        assertEquals(user.getString("token"), MyApplication.getInstance().getUserInfo().getToken());
        assertEquals(server.domain(), MyApplication.getInstance().getUserInfo().getDomain());
        RecyclerView list = find(page, R.id.task_message_list);
        // In front, the page's own task list shows the messages; the first one must be the
        // expected text.
        assertEquals("注册成功", taskMessage(list));
        // After 3000 ms of looper clock the list is expected to have hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void loginBehindPostsTaskAndResumeFetchesMessages() throws Exception {
        // The top task is some other activity, so the login is handled as if the app were behind.
        inFront(false);
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        try {
            WebPageModule page = signedInPage("t2behind");
            // Up to 200 steps of about 10 ms real and 20 ms clock each, stopping at the first bus
            // event.
            for (int i = 0; i < 200 && bus.types.isEmpty(); i++) {
                step();
            }
            // Exactly one "task" event is posted and the page sets no adapter, so the messages are
            // handed off instead of shown here.
            assertEquals(Collections.singletonList("task"), bus.types);
            assertNull(((RecyclerView) find(page, R.id.task_message_list)).getAdapter());
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving the subscriber on the
            // default bus for later tests.
            EventBus.getDefault().unregister(bus);
        }
        // A page opened afterwards fetches and shows the messages itself.
        assertEquals("注册成功", taskMessage(find(openPage(), R.id.task_message_list)));
    }

    @Test
    public void hotUpdateUnpacksWidgetAndNextStartInstallsIt() throws Exception {
        WebPageModule page = openPage();
        listen(page, "hotUpdateListener");
        // The archive holds a directory entry "w2/" and a file "w2/index.html" whose content is
        // its own name; the server's URL for it is what the page passes.
        request(page, "hotUpdate", new JSONObject().put("url", upload("w.zip", zip("w2/", "w2/index.html"))));
        assertTrue(awaitEvent(page, "hotUpdateListener").getBoolean("status"));
        String widgets = FileUtils.getWidgetPath();
        // The archive is unpacked under the widget path with its folder names kept.
        assertEquals("w2/index.html", read(new File(widgets, "w2/index.html")));
        // the event is sent just before the path is stored
        for (int i = 0; i < 100 && SharedPreferencesUtils.getDownloadWidget().isEmpty(); i++) {
            runFor(10);
        }
        // The stored path is the unpacked folder with a trailing separator, the same form
        // HostPageTest writes by hand.
        assertEquals(widgets + "w2" + File.separator, SharedPreferencesUtils.getDownloadWidget());

        // A new start through the launcher intent installs the pending widget.
        start(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // 500 ms of clock lets the launcher's delayed start of the page run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(app).getNextStartedActivity();
        // The page now opens widget/index.html, which holds the w2 content; the w2 folder is gone
        // and the stored path is cleared.
        assertEquals("file://" + widgets + "widget/index.html", next.getStringExtra("startUrl"));
        assertEquals("w2/index.html", read(new File(widgets, "widget/index.html")));
        assertFalse(new File(widgets, "w2").exists());
        assertEquals("", SharedPreferencesUtils.getDownloadWidget());
    }

    @Test
    public void hotUpdateRefusesEntriesOutsideTheWidgetFolder() throws Exception {
        WebPageModule page = openPage();
        // Besides a normal entry, the archive has "../h5widget_evil.txt", whose name resolves to a
        // file beside the widget folder rather than inside it.
        request(page, "hotUpdate", new JSONObject().put("url",
                upload("bad.zip", zip("w3/", "w3/a.html", "../h5widget_evil.txt"))));
        File inside = new File(FileUtils.getWidgetPath(), "w3/a.html");
        // Waits up to about 5 s of real time for the normal entry, so the unpacking has reached
        // the archive.
        for (int i = 0; i < 500 && !inside.exists(); i++) {
            runFor(10);
        }
        // A further 300 ms gives any later entry and the stored path time to appear before the
        // checks.
        runFor(300);
        assertTrue(inside.exists());
        // The entry whose name climbs out of the folder is not written.
        assertFalse(new File(FileUtils.getWidgetPath(), "../h5widget_evil.txt").exists());
        // The stored path stays empty, so no update is marked for installing at the next start.
        assertEquals("", SharedPreferencesUtils.getDownloadWidget());
    }

    @Test
    public void downloadNewVersionOpensInstallerOrToastsError() throws Exception {
        // the device runs FileDownloader's download service; here it is bound in-process
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.setupService(FileDownloadService.SeparateProcessService.class).onBind(bind));
        // one process here: the service's messages go straight to the app's side
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        WebPageModule page = openPage();
        String url = upload("new.apk", "apk bytes".getBytes(StandardCharsets.UTF_8));
        request(page, "DownloadNewVersion", new JSONObject().put("url", url));
        Intent install = null;
        String progress = null;
        // Steps until an activity is started, at most 1000 times, and records the progress
        // dialog's text the first time a dialog appears.
        for (int i = 0; i < 1000 && install == null; i++) {
            step();
            if (progress == null && ShadowDialog.getLatestDialog() != null) {
                progress = text(ShadowDialog.getLatestDialog().findViewById(R.id.progress_text));
            }
            install = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(progress, progress.startsWith("正在下载新版本，请稍候"));
        // One more step lets the dialog's dismissal run.
        step();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data is a content URI, so the installer needs the read grant to open it.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        // The APK is shared through the app's file provider under this authority.
        assertEquals("content://com.welvorio.provider", uri.getScheme() + "://" + uri.getAuthority());
        // The saved file keeps the upload URL's last segment as its name; a URL ending in "/x.apk"
        // gives "x.apk".
        String name = url.substring(url.lastIndexOf('/') + 1);
        assertEquals(name, uri.getLastPathSegment());
        // The download lands in download/ under the app's external files dir with the bytes
        // unchanged.
        assertEquals("apk bytes", read(new File(app.getExternalFilesDir(null), "download/" + name)));

        // A path the server has no file for, so the download fails.
        request(page, "DownloadNewVersion", new JSONObject().put("url", server.domain() + "/files/none.apk"));
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            step();
        }
        // Failure is reported to the user only as this toast.
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadImgsUploadsEveryFileWithProgress() throws Exception {
        WebPageModule page = signedInPage("t2imgs");
        listen(page, "uploadImgsListener");
        // Two cache files with the contents "AAA" and "BB", passed as a JSON array of paths.
        request(page, "uploadImgs", new JSONObject().put("files", new JSONArray().put(file("a.jpg", "AAA")).put(file("b.png", "BB"))));
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.progress_text);
        // The dialog shows the counter as 0 of 2 before any upload finishes.
        assertEquals("正在上传 0/2", text.getText().toString());
        // The event's urls are in the same order as the files given.
        JSONArray urls = awaitEvent(page, "uploadImgsListener").getJSONArray("urls");
        assertEquals("正在上传 2/2", text.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, urls.length());
        // Fetching each returned URL gives back that file's content.
        assertEquals("AAA", get(urls.getString(0)));
        assertEquals("BB", get(urls.getString(1)));
    }

    @Test
    public void uploadImgsWithAFailedUploadStillAnswersThePage() throws Exception {
        WebPageModule page = signedInPage("t2fail");
        listen(page, "uploadImgsListener");
        request(page, "uploadImgs", new JSONObject().put("files",
                new JSONArray().put(file("a.jpg", "AAA")).put(new File(app.getCacheDir(), "gone.jpg").getPath())));
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.progress_text);
        JSONArray urls = awaitEvent(page, "uploadImgsListener").getJSONArray("urls");
        // The failed file still counts toward the total, so the counter reaches 2 of 2.
        assertEquals("正在上传 2/2", text.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("AAA", get(urls.getString(0)));
        // The failed file keeps its slot in the array as an empty string.
        assertEquals("", urls.getString(1));
    }

    // ---- helpers

    private static void step() throws InterruptedException {
        // Runs about 10 ms of real time for background threads, then 20 ms of looper clock so
        // delayed main-thread tasks advance too.
        runFor(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void inFront(boolean front) {
        // The shadowed ActivityManager reports this single task as the only running one.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The host page's class when front is true, otherwise a made-up name that matches no
        // activity of the app.
        task.topActivity = new ComponentName(app, front ? WebPageModule.class.getName() : "other.Activity");
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /** Waits until the list shows the task messages; returns the first one. */
    private static String taskMessage(RecyclerView list) throws Exception {
        // Steps until the list gets an adapter, at most 1000 times.
        for (int i = 0; i < 1000 && list.getAdapter() == null; i++) {
            step();
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list has no window, so it makes no child views until it is measured and laid out;
        // without this, getChildAt(0) has nothing to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        return text(list.getChildAt(0).findViewById(R.id.tv_task_msg));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Names ending in "/" become directory entries with no data; every other entry holds its own
     * name as UTF-8 bytes.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the archive's central directory, which must happen before
        // toByteArray.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    zip.write(name.getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Puts the bytes on the backend stand-in; returns the URL it serves them at. */
    private String upload(String name, byte[] body) throws Exception {
        // The bytes go up as the multipart field "file" with the given file name.
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), body)).build();
        String reply = new OkHttpClient().newCall(new Request.Builder().url(server.domain() + "/file/upload").post(form).build())
                .execute().body().string();
        // The server's JSON reply carries the URL for the file in its "ok" field.
        return new JSONObject(reply).getString("ok");
    }

    private String get(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    private String file(String name, String content) throws Exception {
        // Written under the app's cache dir; an existing file with the name is replaced.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
