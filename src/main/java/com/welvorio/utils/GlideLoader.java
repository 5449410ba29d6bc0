/*
 * Wraps Glide loads into ImageViews for plain images, cropped video covers, circular avatars and
 * animated GIFs; each call starts a new request tied to the given context.
 */
package com.welvorio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * Glide 图片加载
 */
public class GlideLoader {

    public static void LoderImage(Context context, String url, ImageView imageView) {
        // DiskCacheStrategy.ALL keeps both the downloaded data and the resized result on disk.
        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
    }

    /**
     * 视频封面：裁剪铺满
     */
    public static void LoderVideoImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
    }

    /**
     * 圆形头像
     */
    public static void LoderCircleAvatar(final Context context, String url, final ImageView imageView) {
        // The custom target replaces the default bitmap handling: the center-cropped bitmap is
        // wrapped in a circular RoundedBitmapDrawable before it reaches the view. No disk strategy
        // is set, so Glide's default applies.
        Glide.with(context).load(url).asBitmap().centerCrop().into(new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                drawable.setCircular(true);
                imageView.setImageDrawable(drawable);
            }
        });
    }

    /**
     * 动图
     */
    public static void LoderGifImage(Context context, String url, ImageView imageView) {
        // SOURCE caches only the original data, from which the GIF frames are decoded.
        Glide.with(context).load(url).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
    }
}
