/*
 * Checks the video page itself against the stub backend: what it shows for a video, playing and
 * seeking, likes, follows, the related-video list with its paging, and the small players in that
 * list. openVideo signs a user in on a web page, registers 65000 ms clips for videos 101 to 109,
 * fetches the openWin param with the user's token and starts the page. It returns once the total
 * duration has left 00:00. Results that hang on server answers are awaited with waitFor, which
 * runs the looper in 10 ms steps until a condition holds or 15 seconds pass, while idle moves the
 * looper's clock for timed UI.
 */
package com.welvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvorio.activity.VideoInfoActivity;
import com.welvorio.apapter.VideoInfoApapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPageTest extends AppHarness {

    @Test
    public void videoPageShowsAndPlaysTheVideo() throws Exception {
        // Video 102's details fill the title, counts and follow button, and its 65000 ms clip
        // gives the 01:05 total.
        VideoInfoActivity v = openVideo(register("ann"), 102);
        assertEquals("Five-minute noodles", text(v, R.id.tv_title));
        assertEquals("1.5w", text(v, R.id.tv_like));
        assertEquals("9.8w", text(v, R.id.tv_preview));
        assertEquals(View.VISIBLE, find(v, R.id.focus_confirm).getVisibility());
        assertEquals(View.VISIBLE, find(v, R.id.fullscreen).getVisibility());
        assertEquals("01:05", text(v, R.id.tv_totalDuration));
        // The gold view shows once 1500 ms have passed.
        idle(1500);
        assertEquals(View.VISIBLE, find(v, R.id.gold_view_layout).getVisibility());

        TextView labels = find(v, R.id.tv_labeltype);
        assertEquals("#food# ", labels.getText().toString());
        ((Spanned) labels.getText()).getSpans(0, 7, ClickableSpan.class)[0].onClick(labels);
        assertPage("openlabel", "food", null);
        // The author icon opens userHome with parem 2 and parem2 102, the video's id.
        find(v, R.id.iv_user_icon).performClick();
        assertPage("userHome", "2", "102");

        // The play button starts hidden. A touch released on the surface shows it after 400 ms,
        // and pressing it shows the pause icon.
        View play = find(v, R.id.videoPlay);
        assertEquals(View.GONE, play.getVisibility());
        touch(find(v, R.id.surfaceView), MotionEvent.ACTION_UP, 50);
        idle(400);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertEquals(R.mipmap.ic_media_pause, image(play));

        SeekBar seek = find(v, R.id.progress);
        // Dragging from x 1 to the bar's full width shows the time layout at 01:05, the end of the
        // 65000 ms clip; lifting hides it.
        touch(seek, MotionEvent.ACTION_DOWN, 1);
        touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth());
        assertEquals(View.VISIBLE, find(v, R.id.timeLayout).getVisibility());
        assertEquals("01:05", text(v, R.id.tv_currentPosition));
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth());
        assertEquals(View.GONE, find(v, R.id.timeLayout).getVisibility());

        find(v, R.id.iv_back).performClick();
        assertTrue(v.isFinishing());
    }

    @Test
    public void likeTogglesCountIconAndServerState() throws Exception {
        JSONObject user = register("bob");
        VideoInfoActivity v = openVideo(user, 101);
        View surface = find(v, R.id.surfaceView);
        // Two ACTION_UP touches on the surface act as a double tap: a heart view is added and the
        // video is liked, its count going from 12 to 13.
        touch(surface, MotionEvent.ACTION_UP, 50);
        touch(surface, MotionEvent.ACTION_UP, 50);
        ViewGroup hearts = find(v, R.id.live_animate_view);
        assertEquals(R.drawable.live_animate_heart, image(hearts.getChildAt(0)));
        waitFor(() -> "13".equals(text(v, R.id.tv_like)));
        // A liked icon is ic_details_like_ok tinted red, and the server's openWin param now reads
        // like true.
        assertEquals(R.mipmap.ic_details_like_ok, image(find(v, R.id.iv_like)));
        assertEquals(v.getColor(R.color.red), ((ImageView) find(v, R.id.iv_like)).getImageTintList().getDefaultColor());
        assertTrue(openWinParam(user.getString("token"), 101).getBoolean("like"));

        // Pressing the icon again undoes the like: 13 back to 12, the plain icon, and the server
        // holds like false with likenumber 12.
        find(v, R.id.iv_like).performClick();
        waitFor(() -> "12".equals(text(v, R.id.tv_like)));
        assertEquals(R.mipmap.ic_details_like, image(find(v, R.id.iv_like)));
        JSONObject after = openWinParam(user.getString("token"), 101);
        assertFalse(after.getBoolean("like"));
        assertEquals("12", after.getString("likenumber"));
    }

    @Test
    public void likeRefusedForGuestOrWithoutServer() throws Exception {
        // The token is replaced by one the server does not know, so the like is refused and a
        // login dialog with WeChat sign-in shows; the count, icon and server count all stay at 12.
        VideoInfoActivity v = openVideo(register("cat").put("token", "unknown"), 101);
        find(v, R.id.iv_like).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.login_wx) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("12", text(v, R.id.tv_like));
        assertEquals(R.mipmap.ic_details_like, image(find(v, R.id.iv_like)));
        assertEquals("12", openWinParam("", 101).getString("likenumber"));

        // With the server stopped, a like attempt ends on the plain icon with the count unchanged.
        server.stop();
        find(v, R.id.iv_like).performClick();
        waitFor(() -> image(find(v, R.id.iv_like)) == R.mipmap.ic_details_like);
        assertEquals("12", text(v, R.id.tv_like));
    }

    @Test
    public void followTogglesAndShowsTheFollowDialog() throws Exception {
        JSONObject user = register("dan");
        String id = user.getString("id");
        VideoInfoActivity v = openVideo(user, 101);
        // Following hides the confirm button, shows the cancel one and opens the follow dialog.
        // focus_ok closes it, and the server records focus with the user's id, 1 and true.
        find(v, R.id.focus_confirm).performClick();
        waitFor(() -> find(v, R.id.focus_cancel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, find(v, R.id.focus_confirm).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.focus_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(server.records().contains("focus " + id + " 1 true"));

        // Cancelling reverses the buttons and records false, and the openWin param reads focus
        // false.
        find(v, R.id.focus_cancel).performClick();
        waitFor(() -> find(v, R.id.focus_confirm).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, find(v, R.id.focus_cancel).getVisibility());
        assertTrue(server.records().contains("focus " + id + " 1 false"));
        assertFalse(openWinParam(user.getString("token"), 101).getBoolean("focus"));
    }

    @Test
    public void relatedVideosLoadMoreAndOpenAVideo() throws Exception {
        // The stub server's seed file is read, and the fifth video, index 4, is cloned as ids 106
        // to 109, four more videos.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/videos.json")), StandardCharsets.UTF_8));
        JSONArray videos = seed.getJSONArray("videos");
        for (int id = 106; id < 110; id++) {
            videos.put(new JSONObject(videos.getJSONObject(4).toString()).put("id", id));
        }
        // The enlarged seed is written to a temp file, and the server is replaced by one started
        // from it, so server.domain() now points at the new one.
        File file = File.createTempFile("videos", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = BackendServer.start(0, file.getPath());

        VideoInfoActivity v = openVideo(register("eve"), 101);
        RecyclerView list = find(v, R.id.recyclerView);
        // the page asks for the list twice, on opening and after the video's details (then upgrade)
        waitFor(() -> server.records().stream().anyMatch(r -> r.startsWith("upgrade")));
        runFor(200);
        // The first page of related videos has six entries.
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        idle(100);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        // The rows sit in two columns: both have the same top, and the second starts right of the
        // first within 10 px.
        assertEquals(first.getTop(), second.getTop());
        assertTrue(second.getLeft() > first.getRight() - 10);
        int half = v.getResources().getDisplayMetrics().widthPixels / 2;
        // Each cover is half the screen width at a 1280 to 720 ratio, within one pixel; for
        // example, a 720 px wide screen gives 360 * 720 / 1280 = 202.
        assertEquals(half * 720 / 1280, first.findViewById(R.id.video_layout).getLayoutParams().height, 1);
        assertEquals(View.GONE, find(v, R.id.noMoreView).getVisibility());

        // Scrolling to the bottom brings two more items, eight in all, and shows noMoreView, while
        // the main video keeps the pause icon.
        find(v, R.id.scrollView).scrollTo(0, 1000000);
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        assertEquals(View.VISIBLE, find(v, R.id.noMoreView).getVisibility());
        assertEquals(R.mipmap.ic_media_pause, image(find(v, R.id.videoPlay)));
        idle(100);
        first = list.findViewHolderForAdapterPosition(0).itemView;
        second = list.findViewHolderForAdapterPosition(1).itemView;
        // Pressing on the second item for 800 ms loads its preview. The request tagged on its
        // cover holds the 103.gif URL in its private model field, read by reflection.
        touch(second.findViewById(R.id.video_layout), MotionEvent.ACTION_DOWN, 10);
        idle(800);
        Object gif = second.findViewById(R.id.video_cover).getTag();
        Field model = gif.getClass().getDeclaredField("model");
        model.setAccessible(true);
        assertEquals(server.domain() + "/files/gif/103.gif", model.get(gif));

        View tap = first.findViewById(R.id.video_layout);
        // A press and release on the first item starts another video page, titled as video 102 was
        // in the first test.
        touch(tap, MotionEvent.ACTION_DOWN, 10);
        touch(tap, MotionEvent.ACTION_UP, 10);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity next = startNext();
        assertEquals("Five-minute noodles", text(next, R.id.tv_title));
    }

    @Test
    public void relatedVideoPlayerShowsAgainAfterStopAndStopShowsTheCover() throws Exception {
        VideoInfoActivity v = openVideo(register("fay"), 101);
        RecyclerView list = find(v, R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        idle(100);
        VideoInfoApapter.VideoHolder row = (VideoInfoApapter.VideoHolder) list.findViewHolderForAdapterPosition(0);
        // After start then removal the row's cover shows; after a second start the play layout's
        // first child shows again.
        row.startTextureView();
        row.removeTextureView();
        assertTrue(row.itemView.findViewById(R.id.video_cover).isShown());
        row.startTextureView();
        assertTrue(((ViewGroup) row.itemView.findViewById(R.id.video_play_layout)).getChildAt(0).isShown());
    }

    /** The page signs in the user, gets the openWin param from the server and opens the video page. */
    private VideoInfoActivity openVideo(JSONObject user, int vid) throws Exception {
        WebPageModule page = openPage();
        request(page, "login", user);
        // Clips are registered for every video id these tests reach, 101 to 109, before the page
        // opens.
        for (int id = 101; id < 110; id++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.domain() + "/files/video/" + id + ".mp4"),
                    new ShadowMediaPlayer.MediaInfo(65000, 0));
        }
        JSONObject param = openWinParam(user.getString("token"), vid);
        request(page, "openWin", new JSONObject().put("name", "xueli").put("param", param));
        VideoInfoActivity v = (VideoInfoActivity) startNext();
        // Returns only once the page shows a total duration other than 00:00.
        waitFor(() -> !"00:00".equals(text(v, R.id.tv_totalDuration)));
        return v;
    }

    private void assertPage(String name, String parem, String parem2) {
        // Takes the next started intent; parem2 may be null, which matches when that extra is
        // absent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebPageModule.class.getName(), next.getComponent().getClassName());
        assertEquals(name, next.getStringExtra("name"));
        assertEquals(parem, next.getStringExtra("parem"));
        assertEquals(parem2, next.getStringExtra("parem2"));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 15-second wall-clock limit fails the test with "timed out"; each round calls
        // runFor(10).
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            runFor(10);
        }
    }

    private static void idle(long millis) {
        // Moves the main looper's clock by the given milliseconds, running each task that comes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, float x) {
        // A single event at time 0 with y fixed at 10; only the action and x vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int image(View view) {
        // The resource id the view's drawable was created from; the cast needs an ImageView.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }
}
