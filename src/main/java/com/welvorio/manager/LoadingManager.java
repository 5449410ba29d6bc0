/*
 * Keeps at most one loading dialog and one progress dialog per activity, each a ProgressView
 * created on first show. An entry is removed from its map once its dialog is dismissed and not
 * shown again. Every public method only posts a Runnable to the main Handler, so calls from any
 * thread run on the UI thread in call order. For example, showProgress followed by hideProgress
 * from a worker thread shows the dialog, then hides it. dismissListeners holds the callback for a
 * user cancel of the progress dialog.
 */
package com.welvorio.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.welvorio.R;
import com.welvorio.view.ProgressView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 每个页面一个加载框和一个进度框，关闭后即释放。可在任意线程调用：都按调用顺序转到主线程执行
 */
public class LoadingManager {

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * All of the maps below are touched only from runnables posted here, so they are used from a
     * single thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let an activity that is no longer referenced be collected together with its entry.
     */
    private static final Map<Activity, ProgressView> loadingDialogs = new WeakHashMap<>();
    private static final Map<Activity, ProgressView> progressDialogs = new WeakHashMap<>();
    private static final Map<Activity, OnDismissListener> dismissListeners = new WeakHashMap<>();

    public static void showLoadingDialog(final Activity activity) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no loading dialog.
                if (activity.isFinishing()) {
                    return;
                }
                ProgressView dialog = loadingDialogs.get(activity);
                if (dialog == null) {
                    dialog = new ProgressView(activity, R.style.ProgressDialogTheme);
                    dialog.updateProgress(activity.getString(R.string.dialog_loading));
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            // 关闭后又被重新显示的不释放
                            if (!((ProgressView) d).isShowing()) {
                                loadingDialogs.remove(activity);
                            }
                        }
                    });
                    loadingDialogs.put(activity, dialog);
                }
                // A cached dialog is reused and shown again rather than recreated.
                dialog.show();
            }
        });
    }

    public static void hideLoadingDialog(final Activity activity) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                ProgressView dialog = loadingDialogs.get(activity);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    public static void showProgress(final Activity activity, final String text) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                ProgressView dialog = progressDialogs.get(activity);
                if (dialog == null) {
                    dialog = new ProgressView(activity, R.style.ProgressDialogTheme);
                    // 用户按返回键关掉进度框时通知调用方
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            // remove rather than get, so the callback fires at most once per
                            // registration.
                            OnDismissListener listener = dismissListeners.remove(activity);
                            if (listener != null) {
                                listener.onDismiss();
                            }
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            // Uses the same re-show rule as the loading dialog. The listener
                            // registration is dropped together with the dialog.
                            if (!((ProgressView) d).isShowing()) {
                                progressDialogs.remove(activity);
                                dismissListeners.remove(activity);
                            }
                        }
                    });
                    progressDialogs.put(activity, dialog);
                }
                // The text is updated on every call, including when the dialog already exists.
                dialog.updateProgress(text);
                dialog.show();
            }
        });
    }

    /**
     * Does nothing when the activity has no progress dialog, so updates sent before showProgress
     * or after dismissal are discarded.
     */
    public static void updateProgress(final Activity activity, final String text) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                ProgressView dialog = progressDialogs.get(activity);
                if (dialog != null) {
                    dialog.updateProgress(text);
                }
            }
        });
    }

    public static void hideProgress(final Activity activity) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // The callback is cleared before dismissing, so a registration made for this
                // dialog does not carry over to a later showProgress.
                dismissListeners.remove(activity);
                ProgressView dialog = progressDialogs.get(activity);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * 用户关掉当前进度框时回调；hideProgress关闭时不回调
     */
    public static void OnDismissListener(final Activity activity, final OnDismissListener listener) {
        // Posted like the other calls, so a registration made right after showProgress lands after
        // the dialog exists. It replaces any earlier listener for the activity.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                dismissListeners.put(activity, listener);
            }
        });
    }
}
