/*
 * A ScrollView that forwards each scroll change to one listener and also reports reaching the end
 * of its content, where the scroll offset meets the first child's height minus the view's own
 * height.
 */
package com.welvorio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可监听滚动位置的ScrollView，滚到底部时回调onScrollToEnd
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);

        void onScrollToEnd();
    }

    private ScrollViewListener scrollViewListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener == null) {
            return;
        }
        scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        // 只在到达底部的那一次回调，停在底部时不重复
        if (getChildCount() > 0) {
            // Example: a 2000 px child in an 800 px view gives bottom 1200; moving from 1150 to
            // 1200 fires once, and 1200 to 1190 then back to 1200 fires again because oldy was
            // below.
            int bottom = getChildAt(0).getMeasuredHeight() - getHeight();
            if (y != oldy && y >= bottom && oldy < bottom) {
                scrollViewListener.onScrollToEnd();
            }
        }
    }
}
