// Stand-in for the Aliyun video player SDK's log helper: writes to android.util.Log.
package com.alivc.player;

import android.util.Log;

public class VcPlayerLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
