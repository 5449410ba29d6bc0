/*
 * Base activity that turns on left-edge parallax swipe-back for every subclass and keeps one
 * static list of activities shared by all of them. Screens join the list only through addActivity
 * and leave it in onDestroy. finishActivity and newActivity read that list to close a given screen
 * or to check whether it was the latest one added.
 */
package com.welvorio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.github.anzewei.parallaxbacklayout.ParallaxBack;
import com.github.anzewei.parallaxbacklayout.ParallaxHelper;
import com.github.anzewei.parallaxbacklayout.widget.ParallaxBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧滑返回Activity
 */
@ParallaxBack(edge = ParallaxBack.Edge.LEFT, layout = ParallaxBack.Layout.PARALLAX)
public class BaseActivity extends AppCompatActivity{

    /**
     * Static, so it is shared by every subclass; a screen leaves it when it is destroyed.
     */
    private static List<Activity> activityStack = new ArrayList<Activity>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParallaxHelper.getInstance();
        // Registers this activity for swipe-back before its layout is fetched and set to default
        // edge mode below.
        ParallaxHelper.enableParallaxBack(this);
        ParallaxBackLayout backLayout = ParallaxHelper.getParallaxBackLayout(this, true);
        //设置滑动界面
        backLayout.setEdgeMode(ParallaxBackLayout.EDGE_MODE_DEFAULT);
    }

    @Override
    protected void onDestroy() {
        activityStack.remove(this);
        super.onDestroy();
    }

    /**
     * 添加activity
     */
    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * 结束栈中与指定activity相同的activity
     */
    public static void finishActivity(Activity activity) {
        // The size is read once. Every entry equal to the given activity is finished, null entries
        // are skipped, and a null argument finishes nothing.
        int length = activityStack.size();
        for (int i = 0; i < length; i++) {
            if (activityStack.get(i) != null) {
                if (activity != null && activity.equals(activityStack.get(i))) {
                    activityStack.get(i).finish();
                }
            }
        }
    }

    /**
     * Returns true only if the most recently added entry equals the given activity. The list must
     * not be empty, since the last index read is size minus one.
     */
    public static boolean newActivity(Activity activity){
        boolean isEqual = false;
        if (activityStack.get(activityStack.size() - 1) != null) {
            if (activity != null && activity.equals(activityStack.get(activityStack.size() - 1))) {
                isEqual = true;
            }
        }
        return isEqual;
    }
}
