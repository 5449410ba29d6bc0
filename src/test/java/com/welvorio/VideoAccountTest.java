/*
 * Exercises the video page's account side: sharing, the gold and guest prompts, QQ sign-in from
 * the video page, and the timed task messages. Each test signs in or acts as a guest on a web
 * page, fetches an openWin param for a video and opens the video page. It then presses views and
 * checks dialogs, started intents, toasts and the lines the stub server records. WeChat's replies
 * come back through the SDK's message channel. settle() pumps the main looper until the HTTP
 * client has no calls left, so server records are complete before they are read.
 */
package com.welvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;
import com.welvorio.activity.VideoInfoActivity;
import com.okhttp.utils.OkHttpUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;


/** Share, gold / guest answers, sign-in and task messages on the video page (jobs 34, 36, 37, 38). */
@RunWith(RobolectricTestRunner.class)
public class VideoAccountTest extends AppHarness {

    /**
     * The application context, used for strings, system services and the package name.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Each video id these tests open, 101 to 105, gets a 60000 ms clip at the server's file
        // path, so the media player shadow can prepare it.
        for (int id = 101; id <= 105; id++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.domain() + "/files/video/" + id + ".mp4"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // the video page is in front when WeChat's answer comes back
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, VideoInfoActivity.class);
        // The shadow ActivityManager then reports this single task, whose top activity is the
        // video page.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    @After
    public void signOutOfQQ() {
        // Clears any QQ test account a test has set, so the next test starts without one.
        Tencent.setTestAccount(null, null, null);
    }

    @Test
    public void shareOffersWeChatAndQQAndRecordsWeChatsAnswer() throws Exception {
        WebPageModule page = signedInPage("sharer");
        // Two video pages stack up, 101 under 102; the share must be recorded for 102 alone.
        openVideo(page, 101);
        VideoInfoActivity video = openVideo(page, 102);
        String uid = MyApplication.getInstance().getUserInfo().id;
        find(video, R.id.iv_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertNotNull(share.findViewById(R.id.share_moment));
        assertNotNull(share.findViewById(R.id.share_qq));
        share.findViewById(R.id.share_wechat).performClick();
        // The WeChat button only shows dialog_wx_not_installed here, so the answer below is
        // delivered by hand.
        assertEquals(app.getString(R.string.dialog_wx_not_installed), ShadowToast.getTextOfLatestToast());

        // A default response, errCode 0, arrives as if WeChat had answered the share.
        weChatAnswers(new SendMessageToWX.Resp());
        // only the page on show, not the one under it, records the share
        assertEquals(Collections.singletonList("share " + uid + " 1 102"),
                server.records().stream().filter(record -> record.startsWith("share ")).collect(Collectors.toList()));
        // A signed-in sharer leaves no behaviorLog 18 record, unlike the guest in the next test.
        assertFalse(server.records().contains("behaviorLog " + uid + " 18"));
    }

    @Test
    public void goldAndGuestAnswersOpenTopUpAndLoginDialogs() throws Exception {
        WebPageModule page = guestPage();
        // As a guest, opening video 103 shows the gold dialog at once.
        VideoInfoActivity paid = openVideo(page, 103);
        Dialog topUp = ShadowDialog.getLatestDialog();
        topUp.findViewById(R.id.gold_left).performClick();
        // The left button starts a page on the local myGold.html asset.
        assertEquals("file:///android_asset/widget/html/mine/myGold.html", nextStarted().getStringExtra("startUrl"));
        // The right button leads to the share dialog, and a WeChat answer then leaves behaviorLog
        // 17 and 18 records for the guest.
        topUp.findViewById(R.id.gold_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_wechat).performClick();
        weChatAnswers(new SendMessageToWX.Resp());
        assertTrue(server.records().containsAll(Arrays.asList("behaviorLog guest 17", "behaviorLog guest 18")));

        // a guest (user type 99) who taps share is asked to sign in
        find(paid, R.id.iv_share).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.login_wx));

        // Video 104 shows a login dialog together with its toast; the phone button starts the
        // login asset page named openlogin.
        VideoInfoActivity members = openVideo(page, 104);
        Dialog login = ShadowDialog.getLatestDialog();
        assertEquals("该视频仅限会员观看，请先登录", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.login_phone).performClick();
        Intent phone = nextStarted();
        assertEquals("file:///android_asset/widget/html/login/login.html", phone.getStringExtra("startUrl"));
        assertEquals("openlogin", phone.getStringExtra("name"));

        // A like on that page, once its calls have answered, opens a new login dialog distinct
        // from the first, and this one offers QQ.
        find(members, R.id.iv_like).performClick();
        settle();
        assertNotSame(login, ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.login_qq));
    }

    @Test
    public void signInFromTheVideoPageRegistersAndReloadsTheVideo() throws Exception {
        WebPageModule page = guestPage();
        listen(page, "login");
        VideoInfoActivity video = openVideo(page, 104);
        Dialog login = ShadowDialog.getLatestDialog();
        // Neither sign-in completes yet: the WeChat tap shows the not-installed toast and no QQ
        // account is set. Both taps are still logged, as behaviorLog 21 and 22, and nothing is
        // registered.
        login.findViewById(R.id.login_wx).performClick();
        assertEquals(app.getString(R.string.dialog_wx_not_installed), ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.login_qq).performClick();
        settle();
        assertTrue(server.records().containsAll(Arrays.asList("behaviorLog guest 21", "behaviorLog guest 22")));
        assertFalse(server.records().toString().contains("register"));

        // With a QQ test account set, the same button signs in. The login listener gets the QQ
        // nickname as name, the server records a register line with the new id and AndroidOS, and
        // the reloaded video shows preview 6.
        Tencent.setTestAccount("qq-open-id", "qq-token",
                new JSONObject().put("nickname", "Qiu").put("gender", "男").put("figureurl", server.domain() + "/files/icon/qq.png"));
        login.findViewById(R.id.login_qq).performClick();
        JSONObject user = awaitEvent(page, "login");
        assertEquals("Qiu", user.getString("name"));
        settle();
        assertTrue(server.records().toString().contains("register " + user.getString("id") + " AndroidOS"));
        assertEquals("6", ((TextView) find(video, R.id.tv_preview)).getText().toString());
    }

    @Test
    public void taskMessagesShowAfterOpenTimeAndHideAfterTipsTime() throws Exception {
        WebPageModule page = signedInPage("viewer");
        // Two seconds pass before the video opens. One second after opening, the task list has
        // entries, and three seconds more hide it.
        clock(2000);
        VideoInfoActivity video = openVideo(page, 101);
        RecyclerView list = find(video, R.id.task_message_list);
        clock(1000);
        assertTrue(list.getAdapter().getItemCount() > 0);
        clock(3000);
        assertEquals(View.GONE, list.getVisibility());

        // another user signs in on the page behind: the bus "task" reaches the video page
        request(page, "login", register("second"));
        // One second after the second sign-in the list is still hidden. At two seconds it shows
        // one message, and three seconds later it hides again.
        clock(1000);
        settle();
        assertEquals(View.GONE, list.getVisibility());
        clock(1000);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        clock(3000);
        assertEquals(View.GONE, list.getVisibility());
    }

    /** A guest: the page's login request carries the domain and user type 99, no token. */
    private WebPageModule guestPage() throws Exception {
        WebPageModule page = openPage();
        request(page, "login", new JSONObject().put("domain", server.domain()).put("userType", "99"));
        return page;
    }

    /** The page fetches the video's openWin param and sends openWin "xueli"; the video page starts. */
    private VideoInfoActivity openVideo(WebPageModule page, int vid) throws Exception {
        JSONObject param = openWinParam(MyApplication.getInstance().getUserInfo().getToken(), vid);
        request(page, "openWin", new JSONObject().put("name", "xueli").put("param", param));
        // The cast holds because openWin named xueli starts VideoInfoActivity; settle then waits
        // out the page's first server calls.
        VideoInfoActivity video = (VideoInfoActivity) startNext();
        settle();
        return video;
    }

    /** WeChat hands its answer to wxapi.WXEntryActivity through the SDK's channel, as WeChat does. */
    private void weChatAnswers(SendMessageToWX.Resp resp) throws Exception {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app, args));
        // The channel starts an activity in this app; startNext brings it up so it handles the
        // answer, and settle runs the requests that follow.
        startNext();
        settle();
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call returns a later one.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void clock(long millis) {
        // Moves the main looper's clock by the given milliseconds, running the tasks that come
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the app's HTTP calls have all answered (bounded). */
    private static void settle() throws InterruptedException {
        // The dispatcher of the client behind the app's HTTP helper; running plus queued calls at
        // zero means every request has answered.
        okhttp3.Dispatcher calls = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        // A ten-second wall-clock cap ends the loop even if calls never finish, and the do-while
        // runs at least one 30 ms pass.
        long end = System.currentTimeMillis() + 10000;
        do {
            runFor(30);
        } while (calls.runningCallsCount() + calls.queuedCallsCount() > 0 && System.currentTimeMillis() < end);
    }
}
