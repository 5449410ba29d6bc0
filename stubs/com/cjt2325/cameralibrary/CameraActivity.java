// Stand-in for the cjt2325 camera library's capture/record screen (a camera device, not rebuilt).
// Two buttons: "photo" writes a plain one-colour JPEG and its thumbnail, "video" writes a
// placeholder video file (not playable media) and a JPEG cover, both into the app's DCIM files dir,
// and return them as the library's callers expect.
package com.cjt2325.cameralibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Puts the launch settings into the intent, shows the recording limits as a hint, and answers with
 * files it writes itself. Each press takes one millisecond timestamp shared by its file names.
 * JPEGs are filled with the parsed colour, or dark grey when the colour string is missing or fails
 * to parse, and saved at quality 80. Files go into the external DCIM files folder, or internal
 * files when that folder is unavailable.
 */
public class CameraActivity extends Activity {
    private static final String EXTRA_MIN_TIME = "minTime";
    private static final String EXTRA_MAX_TIME = "maxTime";
    private static final String EXTRA_COLOR = "color";

    private int color;

    /** state (which buttons the real screen offers) is accepted; this stand-in always offers both. */
    public static void startCameraActivity(Activity activity, int minTime, int maxTime, String color, int state, int requestCode) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(EXTRA_MIN_TIME, minTime);
        intent.putExtra(EXTRA_MAX_TIME, maxTime);
        intent.putExtra(EXTRA_COLOR, color);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final int minTime = intent.getIntExtra(EXTRA_MIN_TIME, 0);
        final int maxTime = intent.getIntExtra(EXTRA_MAX_TIME, 0);
        try {
            color = Color.parseColor(intent.getStringExtra(EXTRA_COLOR));
        } catch (RuntimeException e) {
            color = Color.DKGRAY;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(this);
        hint.setText("录像 " + minTime + "-" + maxTime + " 秒");
        Button photo = button("拍照");
        Button video = button("录像");
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    long now = System.currentTimeMillis();
                    File picture = writeJpeg("photo_" + now + ".jpg", 480, 640);
                    File thumbnail = writeJpeg("thumb_" + now + ".jpg", 120, 160);
                    finishWith(new Intent().putExtra("type", "capture")
                            .putExtra("picturePath", picture.getAbsolutePath())
                            .putExtra("thumbnailPath", thumbnail.getAbsolutePath()));
                } catch (IOException e) {
                    Toast.makeText(CameraActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    long now = System.currentTimeMillis();
                    File videoFile = new File(outputDir(), "video_" + now + ".mp4");
                    FileOutputStream out = new FileOutputStream(videoFile);
                    try {
                        out.write(("placeholder video " + now + ", " + minTime + "-" + maxTime + " s\n").getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    File cover = writeJpeg("cover_" + now + ".jpg", 480, 640);
                    finishWith(new Intent().putExtra("type", "record")
                            .putExtra("videoPath", videoFile.getAbsolutePath())
                            .putExtra("coverPath", cover.getAbsolutePath()));
                } catch (IOException e) {
                    Toast.makeText(CameraActivity.this, "录像失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        layout.addView(hint);
        layout.addView(photo);
        layout.addView(video);
        setContentView(layout);
    }

    private Button button(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        return button;
    }

    private File outputDir() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_DCIM);
        if (dir == null) {
            dir = getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }

    private File writeJpeg(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(outputDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        return file;
    }

    private void finishWith(Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }
}
