/*
 * Turns a JSON task response into a message dialog and closes itself when the dialog goes away.
 * startActivity packs the JSON text and a display time into the intent. onCreate parses it, builds
 * TaskMessage objects from the data array, and hands them with the time to DialogManager. Every
 * path that shows no dialog finishes the activity right away; otherwise the dismiss listener
 * finishes it.
 */
package com.welvorio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.welvorio.R;
import com.welvorio.TaskMessage;
import com.welvorio.manager.DialogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivity extends AppCompatActivity {

    public static void startActivity(Activity activity, String json, int time) {
        Intent intent = new Intent(activity, TaskActivity.class);
        intent.putExtra("json", json);
        intent.putExtra("tipsTime", time);
        activity.startActivity(intent);
        // Fade animations are applied both when opening here and when closing in the dismiss
        // listener.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String json = getIntent().getStringExtra("json");
        // Falls back to 1000 when no tipsTime extra was passed.
        final int time = getIntent().getIntExtra("tipsTime", 1000);
        try {
            // Malformed json ends up in the catch, with no dialog shown and the activity finished.
            JSONObject jsonObject = new JSONObject(json);
            boolean success = jsonObject.optBoolean("success");
            if (!success) {
                // No dialog to dismiss, so the activity finishes here.
                finish();
                return;
            }
            JSONArray taskMessageJSONArray = jsonObject.optJSONArray("data");
            // A missing or empty data array shows no dialog and finishes the activity.
            if (taskMessageJSONArray != null && taskMessageJSONArray.length() > 0) {
                List<TaskMessage> taskMessageList = new ArrayList<>();
                for (int i = 0; i < taskMessageJSONArray.length(); i++) {
                    // Each element is read as an object. optString gives an empty string for any
                    // of msg, num or ext that is absent.
                    JSONObject taskMessageJSON = taskMessageJSONArray.optJSONObject(i);
                    taskMessageList.add(new TaskMessage(taskMessageJSON.optString("msg"),
                            taskMessageJSON.optString("num"),
                            taskMessageJSON.optString("ext")));
                }
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme).create();
                // The listener is set before the dialog is shown, so however the dialog is
                // dismissed, the activity finishes with it.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        TaskActivity.this.finish();
                        TaskActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
                DialogManager.ShowTaskMessageDialog(this, dialog, taskMessageList, time);
            } else {
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }
}
