/*
 * Builds and shows the app's dialogs: task messages, login choices, a follow notice, a low-gold
 * prompt and a bottom share panel. Most dialogs inflate a layout, wrap it through create in an
 * AlertDialog using DialogTheme, and display it through show, which skips finishing activities.
 * Every button handler dismisses the dialog before calling the listener. Task messages go through
 * fillTaskMessages and TaskMessageAdapter. They appear either in a caller-supplied AlertDialog or
 * in a list on the page, and both forms hide themselves after time milliseconds.
 */
package com.welvorio.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.welvorio.R;
import com.welvorio.TaskMessage;
import com.welvorio.view.CustomRecyclerView;

import java.util.List;

/**
 * 应用内的各种对话框：任务消息、登录、关注、金币不足、分享
 */
public class DialogManager {

    /**
     * Each of these callbacks fires only after the login dialog has been dismissed.
     */
    public interface LoginListener {
        void onItemWX();

        void onItemQQ();

        void onItemPhone();
    }

    /**
     * Two-button callback: ShowGoldTopUpDialog maps gold_left to onItemLeft and gold_right to
     * onItemRight.
     */
    public interface Listener {
        void onItemLeft();

        void onItemRight();
    }

    public interface ShareListener {
        void onItemWechat();

        void onItemMoment();

        void onItemQQ();
    }

    /**
     * 任务消息对话框（TaskActivity），time毫秒后自动关闭
     */
    public static void ShowTaskMessageDialog(Activity activity, final AlertDialog dialog, List<TaskMessage> list, int time) {
        // The caller owns the dialog. For a finishing activity nothing is inflated or shown, and
        // no auto-close timer is posted.
        if (activity.isFinishing()) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.view_task_message_dialog_alert, null);
        fillTaskMessages(activity, (RecyclerView) view.findViewById(R.id.task_message_list), list);
        dialog.setView(view);
        dialog.show();
        // The close runs on the main looper, and the isShowing check turns it into a no-op if the
        // user has already closed the dialog. Every call posts its own timer.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, time);
    }

    /**
     * 在页面上的任务消息列表里显示消息，time毫秒后隐藏
     */
    public static void ShowTaskMessageDialog(Activity activity, final CustomRecyclerView listView, List<TaskMessage> list, int time) {
        // A missing list view means there is no place to show the messages, so the call does
        // nothing.
        if (listView == null) {
            return;
        }
        fillTaskMessages(activity, listView, list);
        // The pending hide Runnable is kept in the view's tag, so a new batch cancels the previous
        // timer. For example, with time=3000, batches at t=0 and t=2s stay visible until t=5s
        // instead of vanishing at t=3s.
        Object pending = listView.getTag();
        if (pending instanceof Runnable) {
            listView.removeCallbacks((Runnable) pending);
        }
        Runnable hide = new Runnable() {
            @Override
            public void run() {
                listView.setVisibility(View.GONE);
            }
        };
        listView.setTag(hide);
        listView.postDelayed(hide, time);
    }

    /**
     * Shared by both task-message overloads. It adds a LinearLayoutManager only when none is set,
     * replaces the adapter with a new one over list, and makes the list visible again after an
     * earlier hide.
     */
    private static void fillTaskMessages(Activity activity, RecyclerView listView, List<TaskMessage> list) {
        if (listView.getLayoutManager() == null) {
            listView.setLayoutManager(new LinearLayoutManager(activity));
        }
        listView.setAdapter(new TaskMessageAdapter(list));
        listView.setVisibility(View.VISIBLE);
    }

    public static void ShowLoginDialog(Activity activity, final LoginListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_login, null);
        final AlertDialog dialog = create(activity, view);
        view.findViewById(R.id.login_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onItemWX();
            }
        });
        view.findViewById(R.id.login_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onItemQQ();
            }
        });
        view.findViewById(R.id.login_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onItemPhone();
            }
        });
        show(activity, dialog);
    }

    public static void ShowFocusDialog(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_focus, null);
        final AlertDialog dialog = create(activity, view);
        view.findViewById(R.id.focus_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        show(activity, dialog);
    }

    /**
     * 金币不足：左边去充值，右边去分享
     */
    public static void ShowGoldTopUpDialog(Activity activity, final AlertDialog dialog, String msg, final Listener listener) {
        // The message text falls back to dialog_gold_msg when msg is null or empty.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_gold_top_up, null);
        ((TextView) view.findViewById(R.id.gold_msg)).setText(TextUtils.isEmpty(msg) ? activity.getString(R.string.dialog_gold_msg) : msg);
        view.findViewById(R.id.gold_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onItemLeft();
            }
        });
        view.findViewById(R.id.gold_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onItemRight();
            }
        });
        // The caller supplies this AlertDialog, so the dialog's theme and lifetime come from the
        // caller, and setView replaces any earlier content.
        dialog.setView(view);
        show(activity, dialog);
    }

    /**
     * 底部分享面板：微信好友、朋友圈、QQ
     */
    public static void ShowShareDialog(Activity activity, final ShareListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_share, null);
        final AlertDialog dialog = create(activity, view);
        view.findViewById(R.id.share_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onItemWechat();
            }
        });
        view.findViewById(R.id.share_moment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onItemMoment();
            }
        });
        view.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onItemQQ();
            }
        });
        view.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        show(activity, dialog);
        // Pins the panel to the bottom edge at full width and content height. The step is skipped
        // when the dialog has no window.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Common builder for the dialogs that own their AlertDialog: it applies DialogTheme and sets
     * the inflated view as content. Callers wire the buttons before show.
     */
    private static AlertDialog create(Activity activity, View view) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.DialogTheme).create();
        dialog.setView(view);
        return dialog;
    }

    /**
     * For a finishing activity the dialog is dropped without being shown.
     */
    private static void show(Activity activity, AlertDialog dialog) {
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Renders one row per TaskMessage and reads the caller's list directly rather than a snapshot.
     */
    private static class TaskMessageAdapter extends RecyclerView.Adapter<TaskMessageAdapter.Holder> {
        private final List<TaskMessage> list;

        TaskMessageAdapter(List<TaskMessage> list) {
            this.list = list;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task_message, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            TaskMessage message = list.get(position);
            holder.msg.setText(message.msg);
            holder.ext.setText(message.ext);
            holder.num.setText(message.num);
            // Empty ext or num fields are hidden, so a message that has only msg takes a single
            // line.
            holder.ext.setVisibility(TextUtils.isEmpty(message.ext) ? View.GONE : View.VISIBLE);
            holder.num.setVisibility(TextUtils.isEmpty(message.num) ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of a failure.
            return list == null ? 0 : list.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final TextView msg, ext, num;

            Holder(View itemView) {
                super(itemView);
                msg = (TextView) itemView.findViewById(R.id.tv_task_msg);
                ext = (TextView) itemView.findViewById(R.id.tv_task_ext);
                num = (TextView) itemView.findViewById(R.id.tv_task_num);
            }
        }
    }
}
