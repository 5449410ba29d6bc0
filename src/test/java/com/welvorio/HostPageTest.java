/*
 * Checks the host page's bridge requests, one job per test: app version, the launch branches,
 * video and mini pages, channel, progress overlay, long touch, GIF player, payment message,
 * arrival by name and edge swipe. Behaviour driven by timers is stepped with the main looper's
 * clock through idle. Anything involving HTTP or worker threads uses runFor, which lets real time
 * pass. launch starts the launcher activity and checks exactly when it hands off. arrive opens a
 * page by name and simulates its load ending. touch and swipe feed motion events at a fixed y.
 */
package com.welvorio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvorio.utils.FileUtils;
import com.welvorio.utils.SharedPreferencesUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class HostPageTest extends AppHarness {

    @Test
    public void appVersionsAnswersTheManifestVersion() throws Exception {
        WebPageModule page = openPage();
        listen(page, "aVersions");
        request(page, "appVersions", new JSONObject());
        // The version comes from the manifest, answered through the page's listener.
        assertEquals("1.0.0", awaitEvent(page, "aVersions").getString("Version"));
    }

    /** Job 1: each branch of the start, through the manifest's launcher intent. */
    @Test
    public void startOpensTheNewestWidgetPageAfterHalfASecond() throws Exception {
        // With no widget files on disk the page opens the copy bundled in assets.
        assertEquals("file:///android_asset/widget/index.html", launch(0));
        File page = new File(FileUtils.getWidgetPath(), "widget/index.html");
        write(page, "v1");
        // Once widget/index.html exists under the widget path it is preferred.
        assertEquals("file://" + page.getPath(), launch(0));
        File download = new File(FileUtils.getWidgetPath(), "widget2/index.html");
        write(download, "v2");
        // A pending download is recorded as its folder with a trailing separator.
        SharedPreferencesUtils.setDownloadWidget(download.getParent() + File.separator);
        assertEquals("file://" + page.getPath(), launch(0));
        // That launch copied the download over the widget folder, then removed the download and
        // cleared the record.
        assertEquals("v2", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        assertFalse(download.getParentFile().exists());
        assertEquals("", SharedPreferencesUtils.getDownloadWidget());
        // With FLAG_ACTIVITY_BROUGHT_TO_FRONT the launcher finishes without starting the page.
        assertNull(launch(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
    }

    /** Jobs 18 and 21: openWin xueli opens the video page, backSuccess reloads the newest, closeWin animates. */
    @Test
    public void openWinShowsTheVideoPageThatBackSuccessReloads() throws Exception {
        JSONObject user = register("wx-openwin");
        WebPageModule page = openPage();
        request(page, "login", user);
        // The server's parameters for video 101, in the form a page hands to openWin.
        JSONObject param = openWinParam(user.getString("token"), 101);
        request(page, "openWin", new JSONObject().put("name", "other").put("param", param));
        // openWin with any name but "xueli" starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        request(page, "openWin", new JSONObject().put("name", "xueli").put("param", param));
        Activity video = startNext();
        // The video page receives the parameters unchanged as the "json" extra.
        assertEquals(param.toString(), video.getIntent().getStringExtra("json"));
        TextView views = find(video, R.id.tv_preview);
        assertEquals("340", views.getText().toString());
        // a second video page, closed with Back: the first one is the newest again
        request(page, "openWin", new JSONObject().put("name", "xueli").put("param", openWinParam(user.getString("token"), 102)));
        pressBack(startNext());
        // backSuccess makes the newest video page reload; its view count changes from 340 to 342.
        request(page, "backSuccess", new JSONObject());
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to 10 s of real time, since the reload goes over HTTP.
        while (!"342".equals(views.getText().toString()) && System.currentTimeMillis() < deadline) {
            runFor(50);
        }
        assertEquals("342", views.getText().toString());
        request(page, "closeWin", new JSONObject());
        // closeWin finishes the page with close_enter as its enter animation.
        assertEquals(R.anim.close_enter, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
    }

    /** Job 19. */
    @Test
    public void openMiniPageLoadsTheFileInThePluginHost() throws Exception {
        request(openPage(), "openMiniPage", new JSONObject().put("url", "/sdcard/mini/index.html"));
        Activity mini = startNext();
        assertTrue(mini instanceof PluginsModule);
        assertEquals("file:///sdcard/mini/index.html", shadowOf(webView(mini)).getLastLoadedUrl());
    }

    /** Job 20: the manifest's channel, on request and when the start pages finish. */
    @Test
    public void getChannelAndTheStartPagesGetTheManifestChannel() throws Exception {
        WebPageModule page = openPage();
        listen(page, "channelListener");
        request(page, "getChannel", new JSONObject());
        // The channel comes from the manifest, answered through the page's listener.
        assertEquals("official", awaitEvent(page, "channelListener").getString("channel"));
        // Only the index and main pages get the channel script when they finish loading; the login
        // page does not.
        assertFalse(finish(page, "file:///android_asset/widget/html/login/login.html").startsWith("appChannel"));
        assertEquals("appChannel('official')", finish(page, "file:///android_asset/widget/index.html"));
        assertEquals("appChannel('official')", finish(page, "file:///android_asset/widget/html/main/main.html"));
    }

    /** Job 22: the overlay at once, the spinner after 2 s; hiding first keeps the spinner away. */
    @Test
    public void showProgressBlocksThePageAndShowsTheSpinnerAfterTwoSeconds() throws Exception {
        WebPageModule page = openPage();
        View spinner = find(page, R.id.loadingView);
        // The overlay is the spinner's parent view and is shown at once.
        View overlay = (View) spinner.getParent();
        request(page, "showProgress", new JSONObject());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // At 1999 ms the spinner is still hidden; one more millisecond shows it, so the delay is
        // exactly 2000 ms.
        idle(1999);
        assertEquals(View.GONE, spinner.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Hide, show, hide in a row; after a further 3000 ms neither view shows, so hiding also
        // drops the spinner's pending timer.
        request(page, "hideProgress", new JSONObject());
        request(page, "showProgress", new JSONObject());
        request(page, "hideProgress", new JSONObject());
        idle(3000);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
    }

    /** Job 23: a long touch is reported after 700 ms; one stopped before is not. */
    @Test
    public void gtouchStartIsReportedAfter700MsUnlessStopped() throws Exception {
        WebPageModule page = openPage();
        listen(page, "gtouchStartListener");
        request(page, "gtouchStart", new JSONObject());
        // Stopped at 600 ms, before the 700 ms the long touch needs.
        idle(600);
        request(page, "gtouchStop", new JSONObject());
        // 1000 ms more of clock passes the point where the report would have fired, and runFor
        // lets anything queued reach the WebView.
        idle(1000);
        runFor(200);
        // No script was run in the page at all, so the stopped touch was never reported.
        assertNull(shadowOf(webView(page)).getLastEvaluatedJavascript());
        // The looper's clock, not real time, measures the delay.
        long from = SystemClock.uptimeMillis();
        request(page, "gtouchStart", new JSONObject());
        awaitEvent(page, "gtouchStartListener");
        assertTrue(SystemClock.uptimeMillis() - from >= 700);
    }

    /** Job 24: the GIF at the page's place (cut at the shown height); a move or hideGifPlayer hides it. */
    @Test
    public void showGifPlayerPlacesTheGifUntilAMove() throws Exception {
        WebPageModule page = openPage();
        JSONObject place = new JSONObject().put("marginTop", 40).put("showHeight", 200).put("x", 10).put("y", 150)
                .put("width", 120).put("height", 90).put("url", server.domain() + "/files/gif/101.gif");
        request(page, "showGifPlayer", place);
        // Page values are in dp and converted by rounding value times density; at density 1.5, 40
        // becomes 60 px.
        float d = page.getResources().getDisplayMetrics().density;
        // The GIF's area starts at marginTop and is cut at showHeight.
        RelativeLayout.LayoutParams area = (RelativeLayout.LayoutParams) find(page, R.id.view_layout).getLayoutParams();
        assertEquals(Math.round(40 * d), area.topMargin);
        assertEquals(Math.round(200 * d), area.height);
        RelativeLayout.LayoutParams gif = (RelativeLayout.LayoutParams) find(page, R.id.video_cover_container).getLayoutParams();
        assertEquals(Math.round(10 * d), gif.leftMargin);
        assertEquals(Math.round(150 * d), gif.topMargin);
        assertEquals(Math.round(120 * d), gif.width);
        assertEquals(Math.round(90 * d), gif.height);
        // The bottom margin is the negative of marginTop.
        assertEquals(-Math.round(40 * d), gif.bottomMargin);
        // A move anywhere on the page removes the GIF's view from the layout.
        touch(page, MotionEvent.ACTION_MOVE, 50);
        assertNull(find(page, R.id.video_cover_container));
        request(page, "showGifPlayer", place);
        // hideGifPlayer removes it too.
        request(page, "hideGifPlayer", new JSONObject());
        assertNull(find(page, R.id.video_cover_container));
    }

    /** Job 25: the task list shows the payment with its amount for a second. */
    @Test
    public void paySuccessShowsATaskMessageWithTheAmount() throws Exception {
        WebPageModule page = openPage();
        request(page, "paySuccess", new JSONObject().put("num", "+50"));
        RecyclerView list = find(page, R.id.task_message_list);
        // 20 ms of clock lets the posted show of the list run.
        idle(20);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getChildCount());
        assertEquals("支付成功！", ((TextView) list.findViewById(R.id.tv_task_msg)).getText().toString());
        // The amount is shown as given, sign included.
        assertEquals("+50", ((TextView) list.findViewById(R.id.tv_task_num)).getText().toString());
        // After 1000 ms the list hides again.
        idle(1000);
        assertEquals(View.GONE, list.getVisibility());
    }

    /** Job 26: the page a screen opens by name hears why; the bus login reaches the page. */
    @Test
    public void pageArrivalByNameTellsThePage() throws Exception {
        WebPageModule from = openPage();
        // For userHome, the two extra strings arrive as homeId and vid in a codeAction event.
        JSONObject home = awaitEvent(arrive(from, "userHome", "7", "101"), "codeAction");
        assertEquals("7", home.getString("homeId"));
        assertEquals("101", home.getString("vid"));
        // openlogin gets an event of its own name, with no extra strings.
        awaitEvent(arrive(from, "openlogin", null, null), "openlogin");
        WebPageModule label = arrive(from, "openlabel", "travel", null);
        // For openlabel, the first string arrives as keyWord.
        assertEquals("travel", awaitEvent(label, "codeAction").getString("keyWord"));
        // A login posted on the default bus is passed on to the page as a login event.
        EventBus.getDefault().post(new MessageBus.Builder().codeType("login")
                .param1(new JSONObject().put("token", "t1")).build());
        assertEquals("t1", awaitEvent(label, "login").getString("token"));
    }

    /** Job 27: a drag from the left edge closes the host page and a BaseActivity screen. */
    @Test
    public void leftEdgeSwipeClosesThePageAndBaseActivityScreens() throws Exception {
        WebPageModule page = openPage();
        request(page, "passwordPage", new JSONObject());
        Activity password = startNext();
        // The screen opened by passwordPage is checked first, then the host page under it.
        for (Activity screen : new Activity[] {password, page}) {
            // A drag starting at x 150 is too far from the edge, so the screen stays.
            swipe(screen, 150);
            assertFalse(screen.isFinishing());
            // The same drag starting at x 2 counts as an edge swipe and finishes the screen.
            swipe(screen, 2);
            assertTrue(screen.isFinishing());
        }
    }

    /** Starts the launcher's activity; returns the startUrl it opens 500 ms later, or null. */
    private String launch(int flags) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(flags);
        // The clock at creation, so the wait below ends 499 ms after the launcher was created.
        long created = SystemClock.uptimeMillis();
        Activity splash = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // If set-up took 3 ms of clock, this idles 496 ms.
        idle(created + 499 - SystemClock.uptimeMillis());
        // Nothing is started before 500 ms.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The last millisecond brings the start to exactly 500 ms.
        idle(1);
        Intent next = shadowOf(app).getNextStartedActivity();
        // The launcher finishes in both branches, whether or not it starts the page.
        assertTrue(splash.isFinishing());
        if (next == null) {
            return null;
        }
        assertEquals(WebPageModule.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("startUrl");
    }

    private WebPageModule arrive(Activity from, String name, String parem, String parem2) throws Exception {
        // Opens a page by name with two extra strings, as another screen does.
        WebPageModule.startWebPage(from, "file:///android_asset/widget/index.html", name, parem, parem2);
        WebPageModule page = (WebPageModule) startNext();
        // Listeners are added before the load ends, because the arrival events are sent when it
        // does.
        listen(page, "codeAction", "openlogin", "login");
        finish(page, "file:///android_asset/widget/index.html");
        return page;
    }

    /** The page's load ends; returns the script last run in it. */
    private static String finish(Activity page, String url) {
        WebView view = webView(page);
        // Calls the page's WebViewClient directly, as if the load had ended, then runs any posted
        // work.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        shadowOf(getMainLooper()).idle();
        // String.valueOf turns a missing script into "null", so callers can use string methods on
        // the result.
        return String.valueOf(shadowOf(view).getLastEvaluatedJavascript());
    }

    private static void swipe(Activity screen, float fromX) {
        // Down at fromX, moves to fromX plus 40 and then plus 200, and up there, all at y 200.
        touch(screen, MotionEvent.ACTION_DOWN, fromX);
        touch(screen, MotionEvent.ACTION_MOVE, fromX + 40);
        touch(screen, MotionEvent.ACTION_MOVE, fromX + 200);
        touch(screen, MotionEvent.ACTION_UP, fromX + 200);
    }

    private static void touch(Activity screen, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both the current clock; meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 200, 0);
        screen.dispatchTouchEvent(event);
        // Recycling after dispatch returns the event to the pool; the screen must not keep it.
        event.recycle();
        // Runs whatever the touch posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders so widget paths can be written from scratch.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
