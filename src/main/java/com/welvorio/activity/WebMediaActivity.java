/*
 * Shows the device's images and/or videos in a three-column grid, lets the user pick up to max of
 * them, and returns the picks as JSON. onCreate reads the limit and type, sets up the title and
 * grid, and loads media once storage permission is granted, asking for it first if needed.
 * loadMedia fills medias from the MediaStore, newest first. picked holds selections in tap order,
 * which sets both the numbers shown on cells and the order of the result. confirm writes
 * resultJson and ImageUrl and closes; each picked video gets a saved thumbnail.
 */
package com.welvorio.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvorio.R;
import com.welvorio.utils.GlideLoader;
import com.welvorio.utils.PermissionUtils;
import com.welvorio.utils.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本机图片/视频选择：extras maxstr（最多选几个）、type（img、video，其他为两者）；
 * 返回 resultJson {"list":[{"path","type","thumbPath"}]} 与 ImageUrl（第一个路径）
 */
public class WebMediaActivity extends BaseActivity {

    private static final int SPAN = 3;
    private static final int REQUEST_STORAGE = 1;

    /**
     * All rows shown in the grid, newest first.
     */
    private final List<Media> medias = new ArrayList<>();
    /**
     * Selections in tap order. Entries are the same objects as in medias and are matched by
     * identity, since Media does not override equals.
     */
    private final List<Media> picked = new ArrayList<>();
    private int max;
    private String type;
    private TextView tvConfirm;
    private RecyclerView.Adapter adapter;

    static class Media {
        String path;
        boolean video;
        long date;
        long duration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_media);
        // A missing or non-positive maxstr is raised to 1.
        max = Math.max(1, getIntent().getIntExtra("maxstr", 1));
        type = getIntent().getStringExtra("type");

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("img".equals(type) ? R.string.media_title_img
                : "video".equals(type) ? R.string.media_title_video : R.string.media_title_all);
        tvConfirm = findViewById(R.id.tv_confirm);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, SPAN));
        adapter = new MediaAdapter();
        recyclerView.setAdapter(adapter);
        showCount();

        // Media loads now only if storage access is already granted. Otherwise the grid stays
        // empty until onRequestPermissionsResult loads it.
        if (PermissionUtils.checkPermissionAllGranted(this, PermissionUtils.STORAGE)) {
            loadMedia();
        } else {
            PermissionUtils.requestPermissions(this, PermissionUtils.STORAGE, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        for (int result : grantResults) {
            // Any result other than granted (0) sends the user to the app's settings page and
            // leaves the grid empty.
            if (result != 0) {
                PermissionUtils.openAppDetails(this, "储存");
                return;
            }
        }
        loadMedia();
    }

    private void loadMedia() {
        // Cleared first so that a repeat load does not duplicate rows.
        medias.clear();
        // type img loads only images, video loads only videos, and any other value, including
        // null, loads both.
        if (!"video".equals(type)) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        }
        if (!"img".equals(type)) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        }
        // Each query is already newest first, but the two results are appended one after the
        // other, so the combined list is sorted again by DATE_ADDED, descending.
        Collections.sort(medias, new Comparator<Media>() {
            @Override
            public int compare(Media a, Media b) {
                return Long.compare(b.date, a.date);
            }
        });
        adapter.notifyDataSetChanged();
    }

    private void query(Uri uri, boolean video) {
        // Column order matters because values are read by index: path at 0, date at 1 and, for
        // videos, duration at 2.
        String[] projection = video
                ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DURATION}
                : new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, projection, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a path, or whose file no longer exists, are skipped, so the grid
                // shows only files present on disk.
                if (path == null || !new File(path).isFile()) {
                    continue;
                }
                Media media = new Media();
                media.path = path;
                media.video = video;
                media.date = cursor.getLong(1);
                media.duration = video ? cursor.getLong(2) : 0;
                medias.add(media);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void toggle(Media media) {
        // Tapping a picked item unpicks it, even at the limit. A new pick at the limit shows a
        // toast and changes nothing.
        if (picked.contains(media)) {
            picked.remove(media);
        } else if (picked.size() >= max) {
            ToastUtils.showShort(this, getString(R.string.media_max, max));
            return;
        } else {
            picked.add(media);
        }
        // The whole grid is rebound because removing one pick renumbers the later ones: with A, B
        // and C picked as 1, 2 and 3, dropping A makes B 1 and C 2.
        adapter.notifyDataSetChanged();
        showCount();
    }

    private void showCount() {
        tvConfirm.setText(getString(R.string.media_confirm, picked.size(), max));
    }

    private void confirm() {
        // With nothing picked, the screen stays open and shows a toast.
        if (picked.isEmpty()) {
            ToastUtils.showShort(this, getString(R.string.media_none));
            return;
        }
        JSONArray list = new JSONArray();
        try {
            for (Media media : picked) {
                JSONObject item = new JSONObject();
                item.put("path", media.path);
                item.put("type", media.video ? "video" : "img");
                if (media.video) {
                    item.put("thumbPath", saveThumbnail(media.path));
                    // Videos also get a duration entry, taken from the MediaStore row.
                    item.put("duration", media.duration);
                }
                list.put(item);
            }
            JSONObject result = new JSONObject();
            result.put("list", list);
            Intent data = new Intent();
            data.putExtra("resultJson", result.toString());
            // ImageUrl is the first pick in tap order.
            data.putExtra("ImageUrl", picked.get(0).path);
            setResult(RESULT_OK, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * 视频首帧存为 JPEG，作为上传视频的封面；取不到时为空串
     */
    private String saveThumbnail(String videoPath) {
        // Returns the thumbnail's path, or an empty string when no frame can be read or the file
        // cannot be written.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return "";
        }
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File file = new File(dir, "cover_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final ImageView ivThumb;
            final TextView tvCheck, tvDuration;

            Holder(View itemView) {
                super(itemView);
                ivThumb = itemView.findViewById(R.id.iv_thumb);
                tvCheck = itemView.findViewById(R.id.tv_check);
                tvDuration = itemView.findViewById(R.id.tv_duration);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_web_media, parent, false);
            // Cell height is the screen width divided by SPAN.
            view.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels / SPAN;
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final Media media = medias.get(position);
            GlideLoader.LoderImage(WebMediaActivity.this, media.path, holder.ivThumb);
            int index = picked.indexOf(media);
            // Picked cells show their 1-based place in the pick order on a highlight colour. Other
            // cells stay blank on a translucent background.
            holder.tvCheck.setText(index >= 0 ? String.valueOf(index + 1) : "");
            holder.tvCheck.setBackgroundColor(index >= 0 ? 0xFF44BF19 : 0x80000000);
            holder.tvDuration.setVisibility(media.video ? View.VISIBLE : View.GONE);
            // The duration label is set for every cell but shown only for videos.
            holder.tvDuration.setText(AliVideoPlayActivity.Formatter.formatTime((int) media.duration));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(media);
                }
            });
        }

        @Override
        public int getItemCount() {
            return medias.size();
        }
    }
}
