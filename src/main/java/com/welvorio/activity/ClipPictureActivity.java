/*
 * Lets the user crop a picture from a file and returns the cropped JPEG's path. onCreate reads
 * path, width, height and fixed_ratio from the extras, decodes the file at reduced size and
 * upright, and adds a ClipView that fills the layout. ClipView keeps the on-screen image rectangle
 * and the crop rectangle in view pixels. crop maps the crop rectangle back to bitmap pixels, and
 * save writes that bitmap to a cache directory and finishes with RESULT_OK. If the file cannot be
 * decoded, the activity shows a toast and closes.
 */
package com.welvorio.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvorio.R;
import com.welvorio.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片裁剪：extras path、fixed_ratio、width、height；确定后返回 clipPicture（JPEG 文件路径）
 */
public class ClipPictureActivity extends AppCompatActivity {

    /**
     * Upper limit for the longer side after sampling, which bounds the decoded bitmap's memory.
     */
    private static final int MAX_SIDE = 2048;
    private ClipView clipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_picture);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle, a null path or an undecodable file all lead to the
        // toast-and-finish branch below.
        Bitmap bitmap = extras == null ? null : decode(extras.getString("path"));
        if (bitmap == null) {
            ToastUtils.showShort(this, getString(R.string.clip_open_fail));
            finish();
            return;
        }
        float width = extras.getFloat("width");
        float height = extras.getFloat("height");
        // Example: fixed_ratio true with width 16 and height 9 gives about 1.78. A false flag or a
        // non-positive side gives 0, which means free size.
        float ratio = extras.getBoolean("fixed_ratio") && width > 0 && height > 0 ? width / height : 0;
        clipView = new ClipView(this, bitmap, ratio);
        ((FrameLayout) findViewById(R.id.clip_layout)).addView(clipView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 按需缩小读入图片，并按 EXIF 方向摆正
     */
    private static Bitmap decode(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample until the longer side fits. For a 5000x3000 image, 5000/2 = 2500 >
        // 2048, then 5000/4 = 1250, so the file decodes at sample 4, about 1250x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Rotation defaults to none, so a failed EXIF read leaves the bitmap as decoded.
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Rotating by 90 or 270 swaps width and height, and ClipView then lays out the rotated
            // bitmap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    private void save() {
        Bitmap clip = clipView.crop();
        // Uses the internal cache when there is no external cache directory.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File file = new File(dir, "clip_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // A false return from compress is treated as an I/O failure, so the user sees the
            // toast and stays on the screen.
            if (!clip.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("compress failed");
            }
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showShort(this, getString(R.string.clip_save_fail));
            return;
        } finally {
            // The stream is closed on success and on failure alike. An error while closing is
            // ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only after compress has succeeded, so the returned path names the written file.
        Intent data = new Intent();
        data.putExtra("clipPicture", file.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * 显示图片与裁剪框；拖动移动裁剪框，不限比例时拖右下角改变大小
     */
    static class ClipView extends View {
        /**
         * Touch tolerance around the bottom-right corner for starting a resize. It is also the
         * smallest width and height a resize can leave.
         */
        private static final float CORNER = 60;
        private final Bitmap bitmap;
        private final float ratio;
        private final RectF imageRect = new RectF();
        private final RectF clip = new RectF();
        private final Paint dimPaint = new Paint();
        private final Paint borderPaint = new Paint();
        private float lastX, lastY;
        private boolean resizing;

        ClipView(Context context, Bitmap bitmap, float ratio) {
            super(context);
            this.bitmap = bitmap;
            this.ratio = ratio;
            // Fill for the area outside the crop box. The border paint draws only an outline
            // around the box.
            dimPaint.setColor(0x99000000);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(3);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fits the whole bitmap, centred. A 1250x750 bitmap in a 1080x1920 view scales by
            // min(0.864, 2.56) = 0.864, giving a 1080x648 image whose top is at 636.
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float iw = bitmap.getWidth() * scale;
            float ih = bitmap.getHeight() * scale;
            imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
            float cw = iw;
            float ch = ih;
            // With a fixed ratio, the crop box is the largest box of that shape inside the image.
            // For ratio 1 and a 1080x648 image, 1080/648 > 1, so the width shrinks to 648 and the
            // box is 648x648. Free mode starts with the whole image.
            if (ratio > 0) {
                if (iw / ih > ratio) {
                    cw = ih * ratio;
                } else {
                    ch = iw / ratio;
                }
            }
            clip.set(imageRect.centerX() - cw / 2, imageRect.centerY() - ch / 2,
                    imageRect.centerX() + cw / 2, imageRect.centerY() + ch / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, null, imageRect, null);
            // Four bands cover everything outside the crop box: full width above and below it,
            // then left and right between its top and bottom.
            canvas.drawRect(0, 0, getWidth(), clip.top, dimPaint);
            canvas.drawRect(0, clip.bottom, getWidth(), getHeight(), dimPaint);
            canvas.drawRect(0, clip.top, clip.left, clip.bottom, dimPaint);
            canvas.drawRect(clip.right, clip.top, getWidth(), clip.bottom, dimPaint);
            canvas.drawRect(clip, borderPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A resize starts only in free mode, and only when the press lands within CORNER
                // of the bottom-right corner on both axes. Any other press drags the box.
                resizing = ratio <= 0 && Math.abs(x - clip.right) < CORNER && Math.abs(y - clip.bottom) < CORNER;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float dx = x - lastX;
                float dy = y - lastY;
                if (resizing) {
                    // The right and bottom edges stay at least CORNER past the opposite edge and
                    // no further out than the image edge.
                    clip.right = Math.max(clip.left + CORNER, Math.min(imageRect.right, clip.right + dx));
                    clip.bottom = Math.max(clip.top + CORNER, Math.min(imageRect.bottom, clip.bottom + dy));
                } else {
                    // The step is limited to the room left between the box and the image edges, so
                    // a drag stops at the image border.
                    dx = Math.max(imageRect.left - clip.left, Math.min(imageRect.right - clip.right, dx));
                    dy = Math.max(imageRect.top - clip.top, Math.min(imageRect.bottom - clip.bottom, dy));
                    clip.offset(dx, dy);
                }
                invalidate();
            }
            // Updated on every event, including ACTION_DOWN, so the first move is measured from
            // where the finger landed.
            lastX = x;
            lastY = y;
            return true;
        }

        /**
         * 裁剪框对应的原图部分；尚未布局时为整张图
         */
        Bitmap crop() {
            // Before the first layout, imageRect is empty and no mapping to the bitmap exists yet.
            if (imageRect.width() <= 0) {
                return bitmap;
            }
            // Bitmap pixels per view pixel. With the 1250-wide bitmap shown 1080 wide, this is
            // about 1.157, so a box 648 view pixels wide crops about 750 pixels.
            float scale = bitmap.getWidth() / imageRect.width();
            int left = Math.max(0, Math.round((clip.left - imageRect.left) * scale));
            int top = Math.max(0, Math.round((clip.top - imageRect.top) * scale));
            // Width and height are at least 1 and are cut back to what remains of the bitmap past
            // left and top, so rounding at the right or bottom edge stays inside the bitmap.
            int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(clip.width() * scale)));
            int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(clip.height() * scale)));
            return Bitmap.createBitmap(bitmap, left, top, width, height);
        }
    }
}
