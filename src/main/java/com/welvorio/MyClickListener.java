/*
 * Tells single taps from double taps on a view by counting finger lifts. The first lift schedules
 * the single-tap callback after the system double-tap timeout. A second lift inside that window
 * cancels it and reports a double tap with the touch point. clickCount is the state shared by
 * onTouch and the delayed runnable, both on the main thread.
 */
package com.welvorio;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 区分单击与双击的触摸监听：双击时间窗口过后才回调单击，窗口内的第二次点击回调双击（带触摸点）
 */
public class MyClickListener implements View.OnTouchListener {

    private final MyClickCallBack callBack;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int timeout = ViewConfiguration.getDoubleTapTimeout();
    private int clickCount = 0;

    private final Runnable singleClick = new Runnable() {
        @Override
        public void run() {
            // Resetting here ends the window, so the next lift starts a fresh count.
            clickCount = 0;
            callBack.oneClick();
        }
    };

    public MyClickListener(MyClickCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            clickCount++;
            // Example with a 300 ms timeout: lifts at 0 and 200 ms give one doubleClick. Lifts at
            // 0 and 400 ms give oneClick at 300 ms, and the lift at 400 ms starts a new count.
            if (clickCount == 1) {
                handler.postDelayed(singleClick, timeout);
            } else {
                handler.removeCallbacks(singleClick);
                clickCount = 0;
                callBack.doubleClick((int) event.getX(), (int) event.getY());
            }
        }
        // Consuming every event means the view's own click and long-click handling never run.
        return true;
    }

    public interface MyClickCallBack {
        void oneClick();

        void doubleClick(int x, int y);
    }
}
