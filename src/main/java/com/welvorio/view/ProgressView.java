/*
 * A dialog showing one line of progress text from the view_progress layout; touches outside do not
 * close it.
 */
package com.welvorio.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.welvorio.R;

/**
 * 显示一行进度文字的对话框；updateProgress可在任意线程调用
 */
public class ProgressView extends Dialog {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextView progressText;

    public ProgressView(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.view_progress);
        progressText = (TextView) findViewById(R.id.progress_text);
        setCanceledOnTouchOutside(false);
    }

    public void updateProgress(final String text) {
        // TextView changes must happen on the main thread, so calls from other threads are posted
        // to a main looper Handler and applied in order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            progressText.setText(text);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressText.setText(text);
                }
            });
        }
    }
}
