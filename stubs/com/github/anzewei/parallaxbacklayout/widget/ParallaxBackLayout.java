// Stand-in for the swipe-back library's layout (the library is not served by any registry).
// Wraps the activity's content: a drag that starts at the left edge (or anywhere, in
// EDGE_MODE_FULL) moves the content right; let go past a third of the width and the
// activity finishes, else the content springs back.
package com.github.anzewei.parallaxbacklayout.widget;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class ParallaxBackLayout extends FrameLayout {

    /** A drag may start anywhere. */
    public static final int EDGE_MODE_FULL = 0;
    /** A drag must start at the left edge. */
    public static final int EDGE_MODE_DEFAULT = 1;

    private static final int EDGE_SIZE_DP = 24;

    private final Activity activity;
    private final int edgeSize;
    private final int touchSlop;
    private int edgeMode = EDGE_MODE_DEFAULT;

    private float downX;
    private float downY;
    private boolean tracking;
    private boolean dragging;

    public ParallaxBackLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        float density = getResources().getDisplayMetrics().density;
        edgeSize = (int) (EDGE_SIZE_DP * density);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public void setEdgeMode(int edgeMode) {
        this.edgeMode = edgeMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // also reached when no child took the touch: keep a gesture that began at the edge
        track(ev);
        return tracking;
    }

    private void track(MotionEvent ev) {
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                tracking = isEnabled() && content != null && !activity.isFinishing()
                        && (edgeMode == EDGE_MODE_FULL || downX <= edgeSize);
                break;
            case MotionEvent.ACTION_MOVE: {
                if (!tracking) {
                    break;
                }
                float dx = ev.getX() - downX;
                float dy = Math.abs(ev.getY() - downY);
                if (!dragging) {
                    if (dx > touchSlop && dx > dy) {
                        dragging = true;
                    } else if (dy > touchSlop) {
                        tracking = false;
                        break;
                    }
                }
                if (dragging) {
                    content.setTranslationX(Math.max(0, dx));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    float dx = ev.getX() - downX;
                    if (dx > getWidth() / 3f) {
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    } else {
                        content.setTranslationX(0);
                    }
                }
                tracking = false;
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (content != null) {
                    content.setTranslationX(0);
                }
                tracking = false;
                dragging = false;
                break;
            default:
                break;
        }
    }
}
