/*
 * A RecyclerView that never intercepts or consumes touch events, so touches pass to the views
 * beneath it.
 */
package com.welvorio.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 任务消息列表：只做提示，不拦截触摸，下层页面照常响应
 */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Declining the down event means the rest of the gesture is not delivered here, so the
        // list cannot be scrolled by touch.
        return false;
    }
}
