package com.welvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.uzmap.pkg.openapi.ExternalActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.BackendServer;

/**
 * Shared test steps: the backend stand-in on a free loopback port, the app's screens started as
 * Android starts them, and the page's side of the HTML5 bridge (requests in, events out).
 */
public abstract class AppHarness {

    protected BackendServer server;
    private final List<ActivityController<?>> started = new ArrayList<>();
    private String lastScript;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        // FileProvider keeps its folders for the process; each test has folders of its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopAll() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the test
            }
        }
        server.stop();
    }

    /** Starts an activity with the intent, through its whole start-up. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Presses Back on a started screen, then ends it as Android does once it has finished. */
    protected void pressBack(Activity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        if (screen.isFinishing()) {
            destroy(screen);
        }
    }

    /** Waits until the app shows the toast, then clears it. */
    protected static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            runFor(10);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /** Ends a started screen as Android does when it goes away (its pause, stop and destroy). */
    protected void destroy(Activity screen) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** A video of the given length that the device's player can open at the returned URL. */
    protected String video(int millis) {
        String url = server.domain() + "/media/clip" + millis + ".mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url),
                Collections.singletonMap("Referer", "http://aliyun.com")), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return url;
    }

    /** Starts the activity that the given one asked for last. */
    protected Activity startNext() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            fail("no activity was started");
        }
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    protected static WebView webView(Activity page) {
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What a page does: api.accessNative({name, extra}). */
    protected static void request(Activity page, String name, JSONObject extra) throws Exception {
        bridge(page).accessNative(new JSONObject().put("name", name).put("extra", extra).toString());
    }

    /** What a page does: api.addEventListener({name}, on_name). */
    protected static void listen(Activity page, String... events) {
        for (String event : events) {
            bridge(page).addEventListener("{\"name\":\"" + event + "\"}", "on_" + event);
        }
    }

    private static ExternalActivity.JsBridge bridge(Activity page) {
        return (ExternalActivity.JsBridge) shadowOf(webView(page)).getJavascriptInterface("api");
    }

    /**
     * Runs the main looper (and its clock, as far as its tasks need) until the page's listener of
     * the event is called; returns the event's JSON.
     */
    protected JSONObject awaitEvent(Activity page, String event) throws Exception {
        String call = "on_" + event + "(";
        String end = "," + JSONObject.quote(event) + ");}";
        long deadline = System.currentTimeMillis() + 15000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < deadline) {
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (looper.getNextScheduledTaskTime().toMillis() > 0) {
                looper.runToNextTask();
            } else {
                Thread.sleep(10);
            }
            String script = shadowOf(webView(page)).getLastEvaluatedJavascript();
            if (script != null && script != lastScript && script.contains(call)) {
                lastScript = script;
                int from = script.indexOf(call) + call.length();
                return new JSONObject(script.substring(from, script.indexOf(end, from)));
            }
        }
        fail("the page got no " + event);
        return null;
    }

    /** Runs the main looper while background work (HTTP, worker threads) goes on. */
    protected static void runFor(long realMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a user up at the backend stand-in, as the app's own sign-in does; returns its data. */
    protected JSONObject register(String weixinId) throws Exception {
        Request request = new Request.Builder().url(server.domain() + "/user/register")
                .post(new FormBody.Builder().add("weixinId", weixinId).add("name", weixinId).build()).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return new JSONObject(body).getJSONObject("data");
    }

    /** The backend's openWin param of a video for the token, as a page hands it to openWin. */
    protected JSONObject openWinParam(String token, int vid) throws Exception {
        Request request = new Request.Builder()
                .url(server.domain() + "/video/openWinParam?token=" + token + "&vid=" + vid).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string()).getJSONObject("data");
    }

    /** The host page started as MainActivity starts it. */
    protected WebPageModule openPage() {
        return start(WebPageModule.class, new Intent(RuntimeEnvironment.getApplication(), WebPageModule.class)
                .putExtra("startUrl", "file:///android_asset/widget/index.html"));
    }

    /** A signed-in host page: the page's login request with the user the server made. */
    protected WebPageModule signedInPage(String weixinId) throws Exception {
        WebPageModule page = openPage();
        request(page, "login", register(weixinId));
        return page;
    }

    protected static <T extends View> T find(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
