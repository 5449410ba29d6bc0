/*
 * Shows a swipeable list of images with an index label such as 3/10, starting at the requested
 * page. Images come from the data extra, which may hold ImageModel items directly or nested inside
 * lists. A tap on any page closes the screen.
 */
package com.welvorio.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvorio.R;
import com.welvorio.image.ImageModel;
import com.welvorio.utils.GlideLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览：extras data（列表里放一个 List&lt;ImageModel&gt;）与 activeIndex
 */
public class WebGalleryActivity extends AppCompatActivity {

    private final List<ImageModel> images = new ArrayList<>();
    private TextView tvIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_gallery);
        tvIndex = findViewById(R.id.tv_index);
        ViewPager viewPager = findViewById(R.id.viewPager);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Raw type: each item is flattened by addImages, so the list may contain ImageModel
            // objects or lists of them.
            ArrayList data = extras.getParcelableArrayList("data");
            if (data != null) {
                for (Object item : data) {
                    addImages(item);
                }
            }
        }
        int activeIndex = extras == null ? 0 : extras.getInt("activeIndex");
        // An index outside the loaded images falls back to the first page. This includes any index
        // when no images were loaded.
        if (activeIndex < 0 || activeIndex >= images.size()) {
            activeIndex = 0;
        }

        viewPager.setAdapter(new GalleryAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // Jumps without animation. The label is set by hand because moving to the page already
        // shown, such as 0, does not call onPageSelected.
        viewPager.setCurrentItem(activeIndex, false);
        showIndex(activeIndex);
    }

    /**
     * Depth-first flattening keeps the order of nested lists. Items of any other type are skipped.
     */
    private void addImages(Object item) {
        if (item instanceof ImageModel) {
            images.add((ImageModel) item);
        } else if (item instanceof List) {
            for (Object o : (List) item) {
                addImages(o);
            }
        }
    }

    private void showIndex(int position) {
        // Positions are 0-based, so the first page shows 1/N. An empty list shows nothing.
        tvIndex.setText(images.isEmpty() ? "" : (position + 1) + "/" + images.size());
    }

    private class GalleryAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(WebGalleryActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Pages are built on demand and removed again by destroyItem, so only the pages the
            // pager keeps alive hold loaded images.
            GlideLoader.LoderImage(WebGalleryActivity.this, images.get(position).getPath(), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
