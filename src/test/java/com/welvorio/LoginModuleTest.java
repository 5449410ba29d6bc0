/*
 * Drives the login web page and the helpers around it under Robolectric. It builds on a harness
 * that starts activities, sends named requests with JSON payloads to a page, waits for events and
 * toasts, and exposes a server with a domain. Most tests open the page through loginPage, send a
 * request, and run the looper for a few milliseconds. They then read what the app started, stored,
 * showed or broadcast. Time-driven behaviour is stepped with idle, which moves the main looper's
 * clock forward so posted delays fire without real waiting; the remaining tests call number and
 * time formatters and a tap listener directly.
 */
package com.welvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welvorio.activity.AliVideoPlayActivity;
import com.welvorio.activity.TaskActivity;
import com.welvorio.utils.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginModuleTest extends AppHarness {

    /**
     * The Robolectric application, from which tests read started activities, system services and
     * string resources, and to which broadcasts are sent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The login page as startWebPage(context, url, uid) opens it. */
    private WebLoginModule loginPage(String uid) throws Exception {
        // The page is launched from a plain host activity so that startWebPage builds its intent
        // as a caller would; startNext then gives the activity started next, cast to the login
        // page.
        WebLoginModule.startWebPage(start(Activity.class, new Intent()),
                "file:///android_asset/widget/html/login/login.html", uid);
        return (WebLoginModule) startNext();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs each task that falls due, so a 3000
        // ms delay in app code needs only idle(3000).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void finishedLoginPageGetsCodeActionAndOpenlogin() throws Exception {
        WebLoginModule page = loginPage("openlogin");
        listen(page, "openlogin", "codeAction");
        // Robolectric's WebView loads nothing, so the client's finish callback is fired directly
        // to trigger the page-ready events.
        shadowOf(webView(page)).getWebViewClient().onPageFinished(webView(page), "file:///x");
        // Both events carry the uid given to loginPage as homeId, here "openlogin".
        assertEquals("openlogin", awaitEvent(page, "openlogin").getString("homeId"));
        assertEquals("openlogin", awaitEvent(page, "codeAction").getString("homeId"));
    }

    @Test
    public void loginStoresTheUserWithoutUserType() throws Exception {
        JSONObject data = register("wlogin");
        request(loginPage("7"), "login", data);
        runFor(50);
        // Login data lands in the application-wide user object, with the domain taken from the
        // test server and userType left as an empty string.
        UserInfo user = MyApplication.getInstance().getUserInfo();
        assertEquals(data.getString("token"), user.getToken());
        assertEquals(data.getString("id"), user.id);
        assertEquals(server.domain(), user.getDomain());
        assertEquals("", user.getUserType());
    }

    @Test
    public void videoBrowserPlaysTheUrlAndMiniPageLoadsInPluginsModule() throws Exception {
        WebLoginModule page = loginPage("7");
        String video = server.domain() + "/v.mp4";
        request(page, "videoBrowser", new JSONObject().put("url", video));
        runFor(20);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(AliVideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video, play.getStringExtra("url"));

        request(page, "openMiniPage", new JSONObject().put("url", "/widget/mini/index.html"));
        runFor(20);
        Activity mini = startNext();
        assertTrue(mini instanceof PluginsModule);
        assertEquals("file:///widget/mini/index.html", shadowOf(webView(mini)).getLastLoadedUrl());
    }

    @Test
    public void apkDownloadOpensTheInstallerThroughTheFileProvider() throws Exception {
        WebLoginModule page = loginPage("7");
        String apk = server.domain() + "/app.apk";
        request(page, "DownloadNewVersion", new JSONObject().put("url", apk));
        runFor(20);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download is queued, for the URL given in the request.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(apk, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

        // The install intent appears only after this completion broadcast, which carries no
        // download id.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        runFor(20);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered as a content URI under the app's provider authority with the
        // package-archive MIME type, and the read grant lets the installer open it.
        assertEquals("content://com.welvorio.provider/external/Download/Welvorio.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void taskActivityListsTheMessagesAndFinishesOnDismiss() throws Exception {
        Activity host = start(Activity.class, new Intent());
        // The last argument is how long the dialog stays up in milliseconds; the two data entries
        // should give two rows.
        TaskActivity.startActivity(host, "{\"success\":true,\"data\":[{\"msg\":\"签到\",\"num\":\"+5\"},"
                + "{\"msg\":\"分享\",\"num\":\"+10\"}]}", 3000);
        Activity task = startNext();
        // After 100 ms the dialog is up with both rows, checked through the second row's two text
        // fields.
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.task_message_list);
        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("分享", ((TextView) second.findViewById(R.id.tv_task_msg)).getText().toString());
        assertEquals("+10", ((TextView) second.findViewById(R.id.tv_task_num)).getText().toString());
        assertFalse(task.isFinishing());
        // 3100 ms have now passed in total, past the 3000 ms given, so the dialog is gone and the
        // activity is finishing.
        idle(3000);
        assertFalse(dialog.isShowing());
        assertTrue(task.isFinishing());
    }

    @Test
    public void taskActivityShowsNoDialogAndFinishesForFailureBadJsonOrNoData() throws Exception {
        Activity host = start(Activity.class, new Intent());
        // Four inputs, each expected to show no dialog: success false, text that is not JSON, an
        // empty data array and a missing data field.
        for (String json : new String[]{"{\"success\":false,\"data\":[{\"msg\":\"签到\"}]}", "not json",
                "{\"success\":true,\"data\":[]}", "{\"success\":true}"}) {
            TaskActivity.startActivity(host, json, 3000);
            Activity task = startNext();
            idle(100);
            // The input is the assertion message, so a failure names the case that broke.
            assertNull(json, ShadowDialog.getLatestDialog());
            assertTrue(json, task.isFinishing());
        }
    }

    @Test
    public void wNumbersFromTenThousand() {
        // Below 10000 the number is printed as is; from 10000 it is divided by 10000 with one
        // decimal kept and not rounded, so 12999 gives 1.2w, and a zero decimal is dropped, so
        // 10000 gives 1w and 1200000 gives 120w.
        assertEquals("0", CommonUtil.isWNumber(0));
        assertEquals("9999", CommonUtil.isWNumber(9999));
        assertEquals("1w", CommonUtil.isWNumber(10000));
        assertEquals("1.2w", CommonUtil.isWNumber(12999));
        assertEquals("120w", CommonUtil.isWNumber(1200000));
    }

    @Test
    public void formatTimeRoundsToSecondsAndShowsHoursOnlyWhenThere() {
        // Milliseconds are rounded to the nearest second, so 499 is 00:00 and 500 is 00:01;
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s, and hours appear only from 3600 s up, so 3599000
        // stays 59:59. The last two lines check that the player's and login page's formatters
        // agree.
        assertEquals("00:00", WebPageModule.Formatter.formatTime(499));
        assertEquals("00:01", WebPageModule.Formatter.formatTime(500));
        assertEquals("01:05", WebPageModule.Formatter.formatTime(65000));
        assertEquals("10:00", WebPageModule.Formatter.formatTime(600000));
        assertEquals("01:02:05", WebPageModule.Formatter.formatTime(3725000));
        assertEquals("10:00:00", WebPageModule.Formatter.formatTime(36000000));
        assertEquals("59:59", AliVideoPlayActivity.Formatter.formatTime(3599000));
        assertEquals("01:02:05", WebLoginModule.Formatter.formatTime(3725000));
    }

    @Test
    public void singleTapWaitsForTheDoubleTapWindowAndTwoTapsDoubleClick() {
        final List<String> calls = new ArrayList<>();
        MyClickListener listener = new MyClickListener(new MyClickListener.MyClickCallBack() {
            public void oneClick() {
                calls.add("one");
            }

            public void doubleClick(int x, int y) {
                calls.add("double " + x + "," + y);
            }
        });
        View view = new View(app);
        // One tap is a DOWN then an UP at the same point.
        tap(listener, view, 10, 20);
        idle(100);
        // After 100 ms the single tap is still held back in case a second tap follows; by 500 ms
        // it has fired once.
        assertTrue(calls.isEmpty());
        idle(400);
        assertEquals("[one]", calls.toString());

        calls.clear();
        tap(listener, view, 10, 20);
        idle(100);
        // A second tap 100 ms after the first falls inside the window, so only doubleClick fires,
        // with the second tap's point, and oneClick never fires even after 1000 ms.
        tap(listener, view, 30, 40);
        idle(1000);
        assertEquals("[double 30,40]", calls.toString());
    }

    private static void tap(MyClickListener listener, View view, float x, float y) {
        // Down and event times are both 0, so any spacing between taps in these tests comes only
        // from idle.
        listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void netChangesDuringInlinePlayReachTheLoginPage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starting on Wi-Fi makes the first broadcast below a real change, to mobile data.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        WebLoginModule page = loginPage("7");
        // Inline play takes a video URL from the harness plus the view's width, height and a
        // numeric vid.
        request(page, "openVideoPlay", new JSONObject().put("param", new JSONObject()
                .put("url", video(60000)).put("width", 200).put("height", 120).put("vid", 3)));
        runFor(50);

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(20);
        assertEquals(app.getString(R.string.net_change_to_4g), ShadowToast.getTextOfLatestToast());
        // Moving to mobile data also leaves a dialog open, beside the toast.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(20);
        assertEquals(app.getString(R.string.net_change_to_wifi), ShadowToast.getTextOfLatestToast());

        // A null active network is reported as a disconnect.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(20);
        assertEquals(app.getString(R.string.net_disconnect), ShadowToast.getTextOfLatestToast());

        // the page goes away while the video plays: its time no longer ticks on
        destroy(page);
        // Passes if the looper runs two more seconds after destroy without an exception.
        idle(2000);
    }

    @Test
    @Config(shadows = MediaUploadTest.TooShortRecorder.class)
    public void failedUploadsAndATooShortRecordingStillCloseTheirDialogs() throws Exception {
        // The first part uploads two paths, one a real three-byte file and one that does not
        // exist.
        JSONObject user = register("wfail");
        WebLoginModule page = loginPage("7");
        request(page, "login", user);
        listen(page, "uploadImgsListener");
        File image = new File(app.getCacheDir(), "a.jpg");
        Files.write(image.toPath(), "AAA".getBytes(StandardCharsets.UTF_8));
        request(page, "uploadImgs", new JSONObject().put("files",
                new JSONArray().put(image.getPath()).put(new File(app.getCacheDir(), "gone.jpg").getPath())));
        JSONArray urls = awaitEvent(page, "uploadImgsListener").getJSONArray("urls");
        // The existing file gets a server URL; the missing one keeps its slot as an empty string,
        // so urls stays aligned with the files sent.
        assertTrue(urls.getString(0).startsWith(server.domain()));
        assertEquals("", urls.getString(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the token server answers with an error status
        request(page, "login", new JSONObject(user.toString()).put("domain", server.domain() + "/none"));
        request(page, "uploadVideo", new JSONObject().put("video", image.getPath()).put("cover", image.getPath()));
        awaitToast("上传失败");
        runFor(20);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With TooShortRecorder in force every recorder stop throws, yet Back still has to close
        // the recorder view.
        request(page, "recordSound", new JSONObject().put("minTime", 1).put("maxTime", 60));
        idle(0);
        // onKeyDown returns true, so Back is consumed by the recorder rather than the page.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle(0);
        assertNull(find(page, R.id.voice_recorder));
    }

    private static NetworkInfo network(int type) {
        // A connected, available NetworkInfo of the given type with subtype 0, for
        // setActiveNetworkInfo.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }
}
