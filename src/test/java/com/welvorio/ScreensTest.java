/*
 * Drives the web page's native requests through the harness and checks the screens they open or
 * change. Each test opens a page and often registers a listener for an event name. It then sends a
 * request with a JSON argument, brings up the next activity, presses its views and hands the
 * result back, so the page emits the event the test awaits. Time moves by idling the main looper,
 * so timers and playback positions advance by exactly the requested span. The private helpers at
 * the end set device state (network, picture files) and read back layout, text and icons.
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
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvorio.utils.PermissionUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppHarness {

    @Test
    public void inlinePlayerPlaysPausesSeeksGoesFullScreenAndReportsItsTime() throws Exception {
        // A 60000 ms clip, which the player later shows as a total of 01:00.
        String url = video(60000);
        // Wi-Fi comes first, so the later switch to mobile data is a real change of network type.
        network(ConnectivityManager.TYPE_WIFI);
        WebPageModule page = openPage();
        listen(page, "closeVIdeoListen");
        request(page, "openVideoPlay", new JSONObject().put("param", new JSONObject().put("x", 10).put("y", 20)
                .put("width", 200).put("height", 120).put("url", url).put("coverUrl", url + ".jpg").put("vid", 7)));
        View box = find(page, R.id.videoContainer);
        // The container takes the request's x, y, width and height as its left margin, top margin
        // and size, read back through place().
        assertEquals(Arrays.asList(10, 20, 200, 120), place(box));
        assertEquals(View.VISIBLE, find(page, R.id.thumbnails).getVisibility());

        // After five seconds the cover is gone and the position reads 00:04 or 00:05; the pattern
        // accepts either second.
        idle(5);
        assertEquals(View.GONE, find(page, R.id.thumbnails).getVisibility());
        assertTrue(text(page, R.id.currentPosition).matches("00:0[45]"));
        assertEquals("01:00", text(page, R.id.totalDuration));
        assertIcon(R.mipmap.ic_media_play, find(page, R.id.videoPlay));

        // A click on playView turns the button to the pause icon.
        find(page, R.id.playView).performClick();
        assertIcon(R.mipmap.ic_media_pause, find(page, R.id.videoPlay));
        SeekBar bar = find(page, R.id.progress);
        bar.setProgress(30000);
        // The bar's listener gets onStopTrackingTouch by hand, as at the end of a drag, so the
        // player acts on the 30000 ms progress; two idle seconds later the clock reads 00:30.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(2);
        assertEquals("00:30", text(page, R.id.currentPosition));
        request(page, "paseVideo", new JSONObject());
        // The pause answer reports the 30000 ms position in whole seconds, againTime 30, with type
        // 2 and the vid 7 from the open request.
        assertEquals("{\"type\":2,\"vid\":7,\"againTime\":30}", awaitEvent(page, "closeVIdeoListen").toString());

        find(page, R.id.playView).performClick();
        network(ConnectivityManager.TYPE_MOBILE);
        // After the switch to mobile, the broadcast reaches the player and idle(0) runs its queued
        // delivery. The latest dialog carries the net_change_to_4g title while the button still
        // shows pause.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(page.getString(R.string.net_change_to_4g), title.getText().toString());
        assertIcon(R.mipmap.ic_media_pause, find(page, R.id.videoPlay));

        // Full screen asks for landscape and moves the container to the top-left corner; the first
        // back returns to portrait and to the requested 10, 20, 200, 120 box.
        find(page, R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        assertEquals(Arrays.asList(0, 0), place(box).subList(0, 2));
        find(page, R.id.back).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertEquals(Arrays.asList(10, 20, 200, 120), place(box));
        // A second back closes the player: the listener gets type 1 and the container is no longer
        // found in the page.
        find(page, R.id.back).performClick();
        assertEquals(1, awaitEvent(page, "closeVIdeoListen").getInt("type"));
        assertNull(find(page, R.id.videoContainer));

        // the page goes away while a video plays: its time no longer ticks on
        request(page, "openVideoPlay", new JSONObject().put("param", new JSONObject().put("url", url)));
        idle(2);
        // Idling again after the destroy runs any timer still queued; with no assertion here, the
        // test passes as long as none of them throws.
        destroy(page);
        idle(2);
    }

    @Test
    public void scanningHandsTheCodeToThePage() throws Exception {
        WebPageModule page = openPage();
        listen(page, "scanningListener");
        request(page, "scanning", new JSONObject());
        Activity scan = startNext();
        // The scan screen's content holds a form whose first child is the text field and whose
        // second is the view that submits it.
        ViewGroup form = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(server.domain() + "/share?vid=7");
        form.getChildAt(1).performClick();
        // The scan result reaches the page only through answer(), as the page's activity result.
        answer(page, scan);
        assertEquals(server.domain() + "/share?vid=7", awaitEvent(page, "scanningListener").getString("url"));
    }

    @Test
    public void openMediaReturnsThePickedPicturesUpToMaxstr() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.storage);
        // Two pictures with DATE_ADDED 100 and 200; only the newer one's path is kept for the
        // final check.
        picture("old.jpg", 100);
        String newest = picture("new.jpg", 200);
        WebPageModule page = openPage();
        listen(page, "openMediaListener");
        request(page, "openMedia", new JSONObject().put("maxstr", 1).put("type", "img"));
        Activity media = startNext();
        idle(0);
        RecyclerView grid = find(media, R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        // With maxstr 1, the first click selects item 0 and the second is refused with the
        // media_max toast. Because the returned path is the picture added at 200, item 0 is the
        // newest, so the grid lists newest first.
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        assertEquals(media.getString(R.string.media_max, 1), ShadowToast.getTextOfLatestToast());
        find(media, R.id.tv_confirm).performClick();
        answer(page, media);
        JSONArray list = awaitEvent(page, "openMediaListener").getJSONArray("list");
        assertEquals(1, list.length());
        assertEquals(newest, list.getJSONObject(0).getString("path"));
        assertEquals("img", list.getJSONObject(0).getString("type"));
    }

    @Test
    public void photoBrowserShowsTheImagesFromActiveIndex() throws Exception {
        WebPageModule page = openPage();
        // activeIndex is zero-based and the label counts from one: index 2 of three images reads
        // 3/3, and moving to item 0 gives 1/3.
        request(page, "photoBrowser", new JSONObject().put("activeIndex", 2)
                .put("imgs", new JSONArray().put("a.jpg").put("b.jpg").put("c.jpg")));
        Activity gallery = startNext();
        ViewPager pager = find(gallery, R.id.viewPager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/3", text(gallery, R.id.tv_index));
        pager.setCurrentItem(0);
        assertEquals("1/3", text(gallery, R.id.tv_index));
        // With an empty imgs array no further activity is started.
        request(page, "photoBrowser", new JSONObject().put("imgs", new JSONArray()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void videoBrowserPlaysTheUrl() throws Exception {
        // 90000 ms gives the 01:30 total; three idle seconds move the position to 00:03.
        String url = video(90000);
        WebPageModule page = openPage();
        request(page, "videoBrowser", new JSONObject().put("url", url));
        Activity player = startNext();
        idle(3);
        assertEquals("00:03 01:30", text(player, R.id.tv_position) + " " + text(player, R.id.tv_duration));
        // Without a url the player screen still starts, and it shows the video_play_no_url toast.
        request(page, "videoBrowser", new JSONObject());
        Activity empty = startNext();
        assertEquals(empty.getString(R.string.video_play_no_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordPageReturnsSixDigitsOnly() throws Exception {
        WebPageModule page = openPage();
        listen(page, "passwordPageListener");
        request(page, "passwordPage", new JSONObject());
        Activity pad = startNext();
        EditText field = find(pad, R.id.et_password);
        // Five digits plus confirm are refused: the pad stays open and shows password_hint.
        field.setText("12345");
        find(pad, R.id.tv_confirm).performClick();
        assertFalse(pad.isFinishing());
        assertEquals(pad.getString(R.string.password_hint), ShadowToast.getTextOfLatestToast());
        // The sixth digit finishes the pad by itself, with no second confirm click; answer() then
        // delivers the six digits.
        field.append("6");
        assertTrue(pad.isFinishing());
        answer(page, pad);
        assertEquals("123456", awaitEvent(page, "passwordPageListener").getString("password"));
    }

    /**
     * NamedPlace stands in for Geocoder in this test only, so any coordinates resolve to one fixed
     * address.
     */
    @Test
    @Config(shadows = ScreensTest.NamedPlace.class)
    public void locationInfoNamesTheLastKnownPlace() throws Exception {
        WebPageModule page = openPage();
        listen(page, "locationInfoListener");
        request(page, "locationInfo", new JSONObject());
        // With no last known location, the answer has success false and an empty city.
        JSONObject none = awaitEvent(page, "locationInfoListener");
        assertFalse(none.getBoolean("success"));
        assertEquals("", none.getString("city"));

        // A GPS fix stamped with the current time becomes the last known location for the second
        // request.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.54);
        here.setLongitude(113.95);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        request(page, "locationInfo", new JSONObject());
        JSONObject got = awaitEvent(page, "locationInfoListener");
        // The whole answer is compared as a string, which fixes the key order too. province, city,
        // district, addrName and detailAddr come from the address's admin area, locality,
        // sub-locality, feature name and first address line, followed by the coordinates and
        // success.
        assertEquals("{\"province\":\"广东省\",\"city\":\"深圳市\",\"district\":\"南山区\",\"addrName\":\"科技园\","
                + "\"detailAddr\":\"南山区科技园路1号\",\"latitude\":22.54,\"longitude\":113.95,\"success\":true}", got.toString());
    }

    /** The device's geocoder: names every place the same. */
    @Implements(Geocoder.class)
    public static class NamedPlace {
        /**
         * Reports a geocoder as present, so code that checks isPresent goes on to ask for
         * addresses.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and max and returns a one-element list holding the same address
         * on each call.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address place = new Address(Locale.CHINA);
            place.setAdminArea("广东省");
            place.setLocality("深圳市");
            place.setSubLocality("南山区");
            place.setFeatureName("科技园");
            place.setAddressLine(0, "南山区科技园路1号");
            return Collections.singletonList(place);
        }
    }

    /** A picture file known to the MediaStore; returns its path. */
    private static String picture(String name, long added) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The insert returns the new row's Uri; DATE_ADDED is then written by a separate update on
        // that Uri.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        values.clear();
        values.put(MediaStore.MediaColumns.DATE_ADDED, added);
        app.getContentResolver().update(uri, values, null, null);
        // The DATA column gives the path the store assigned. The file and its parent folders are
        // created so the path exists on disk, and the cursor closes with the try block.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            file.createNewFile();
            return file.getPath();
        }
    }

    private static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected, available one of the given ConnectivityManager
        // type, subtype 0.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Hands the finished screen's result back to the page, as Android does. */
    private static void answer(Activity page, Activity screen) {
        // Passing the screen's own starting intent lets the shadow match it to the request code
        // the page used, so the page's onActivityResult sees its own request.
        shadowOf(page).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by whole seconds, running each task that comes due in
        // that span.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<Integer> place(View view) {
        // The cast needs the view's parent to be a RelativeLayout; the list is left margin, top
        // margin, width, height.
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) view.getLayoutParams();
        return Arrays.asList(at.leftMargin, at.topMargin, at.width, at.height);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertIcon(int id, ImageView view) {
        // Compares the resource id the shown drawable was built from.
        assertEquals(id, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
