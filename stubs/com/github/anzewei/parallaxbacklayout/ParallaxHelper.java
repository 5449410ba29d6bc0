// Stand-in for the swipe-back library's helper (the library is not served by any registry):
// puts a ParallaxBackLayout between an activity's window decor and its content, so that a
// drag from the left edge finishes the activity.
package com.github.anzewei.parallaxbacklayout;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.github.anzewei.parallaxbacklayout.widget.ParallaxBackLayout;

public class ParallaxHelper {

    private static final ParallaxHelper INSTANCE = new ParallaxHelper();

    public static ParallaxHelper getInstance() {
        return INSTANCE;
    }

    /** Turns swipe-back on for the activity, adding the layout if it has none yet. */
    public static void enableParallaxBack(Activity activity) {
        getParallaxBackLayout(activity, true).setEnabled(true);
    }

    /** The activity's swipe-back layout; null when it has none and create is false. */
    public static ParallaxBackLayout getParallaxBackLayout(Activity activity, boolean create) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View first = decor.getChildAt(0);
        if (first instanceof ParallaxBackLayout) {
            return (ParallaxBackLayout) first;
        }
        if (!create || first == null) {
            return null;
        }
        ParallaxBackLayout layout = new ParallaxBackLayout(activity);
        ViewGroup.LayoutParams params = first.getLayoutParams();
        decor.removeViewAt(0);
        layout.addView(first, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decor.addView(layout, 0, params);
        return layout;
    }
}
