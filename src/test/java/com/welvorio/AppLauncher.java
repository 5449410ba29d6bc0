/*
 * Launches the app as the home screen would and records what it shows. The activity named in the
 * manifest's launch intent is built and set up first, then the main looper's clock is advanced in
 * 100 ms steps until that activity asks for its successor, which is built with the same intent it
 * sent. The successor's view tree is searched for a WebView to report the URL it last loaded. Both
 * screens are drawn to 480 by 800 PNG files.
 */
package com.welvorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): does the host's part of launching the app under Robolectric.
 * Sends the manifest's launcher intent, runs the main looper until WebPageModule is started,
 * prints the page it loads and saves screenshots under target/. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Launch intent and activity class come from the manifest, so the run follows whatever
        // activity it names.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        screenshot(splash, "splash.png");
        Intent next = null;
        // At most 50 rounds of 100 ms, giving the launcher up to 5 s of clock to start the next
        // screen.
        for (int i = 0; i < 50 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        Activity page = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Lets tasks posted during the page's set-up, such as its first load, run before the URL
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Searched from the decor view, because where the page puts its WebView is not assumed
        // here.
        WebView webView = findWebView(page.getWindow().getDecorView());
        System.out.println("Started " + page.getClass().getName() + ", loading "
                + shadowOf(webView).getLastLoadedUrl());
        screenshot(page, "start.png");
    }

    /**
     * Depth-first in child order; returns the first WebView met, or null when the tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact sizes give a view that was never attached to a real window a size to draw at.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so it is resolved against the working directory.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + file.getPath());
    }
}
