/*
 * Shows a list of liked videos: each row binds a cover, like and view counts, an uploader avatar
 * and an optional gold badge, and sizes its cover area from dimensions embedded in the cover URL.
 * A touch listener on each row turns a short press into a call to the adapter's click listener and
 * a long hold into a GIF preview, restoring the still cover on release or cancel. Each holder can
 * also place a TextureView in its play layout whose surface is handed to the shared PlayerManager.
 * Binding, touch handling and surface callbacks all read the item through getAdapterPosition,
 * checked against the current size of mList.
 */
package com.welvorio.apapter;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvorio.LikeVideoListEntity;
import com.welvorio.MyApplication;
import com.welvorio.OnClickListener;
import com.welvorio.R;
import com.welvorio.WebPageModule;
import com.welvorio.manager.PlayerManager;
import com.welvorio.utils.CommonUtil;
import com.welvorio.utils.GlideLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VideoInfoApapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "VideoInfoApapter";
    /**
     * Starts empty so getItemCount returns 0 before the first refreshData.
     */
    private List<LikeVideoListEntity.DataBean> mList = new ArrayList<>();
    private PlayerManager playerManager;
    private String vid;

    public VideoInfoApapter(Activity context, PlayerManager playerManager,String vid) {
        this.context = context;
        this.playerManager = playerManager;
        this.vid = vid;
    }

    private Activity context;
    private OnClickListener onClickListener;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Stores the caller's list object itself rather than a copy, so a later loadMoreData appends
     * into that same list; a null argument is ignored and the old data stays.
     */
    public void refreshData(List<LikeVideoListEntity.DataBean> list) {
        if (list != null) {
            mList = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Appends after the current items and rebinds every row, not just the new range; null is
     * ignored.
     */
    public void loadMoreData(List<LikeVideoListEntity.DataBean> list) {
        if (list != null) {
            mList.addAll(list);
            notifyDataSetChanged();
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_video_info, null);
        return new VideoHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final LikeVideoListEntity.DataBean videoBean = mList.get(position);
        VideoHolder itemHoder = (VideoHolder) holder;
        String videoCover = videoBean.getCover();
        itemHoder.tvLike.setText(CommonUtil.isWNumber(videoBean.getLikeCount()));
        itemHoder.tvPreview.setText(CommonUtil.isWNumber(videoBean.getViews()));
        GlideLoader.LoderCircleAvatar(context, videoBean.getIcon(), itemHoder.userIcon);
        itemHoder.userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bundled user-home page for this item's uploader (getVuid turned into a
                // string), passing along the vid the adapter was built with.
                WebPageModule.startWebPage(context, "file:///android_asset/widget/html/userHome/userHome.html", "userHome", videoBean.getVuid() + "",vid);
            }
        });
        // The badge shows only when the item's isIfLook is true and the current user's type is not
        // "99"; otherwise it is GONE and takes no space.
        itemHoder.ivGold.setVisibility(videoBean.isIfLook() && !MyApplication.getInstance().getUserInfo().getUserType().equals("99") ? View.VISIBLE : View.GONE);
        // cover URLs carry the size as ".../width*height*..."
        if (videoCover.indexOf("/") != -1 && videoCover.indexOf("*") != -1 && videoCover.indexOf(".") != -1) {
            // For a cover ending ".../640*360*a.jpg", width is the text between the last '/' and
            // the first '*' ("640"), and height is the text between the first and last '*'
            // ("360").
            String widthStr = videoCover.substring(videoCover.lastIndexOf("/") + 1, videoCover.indexOf("*"));
            String heightStr = videoCover.substring(videoCover.indexOf("*") + 1, videoCover.lastIndexOf("*"));
            if (!CommonUtil.isBlank(widthStr) && !CommonUtil.isBlank(heightStr)) {
                // Integer.parseInt throws NumberFormatException if either piece holds anything
                // other than an integer.
                float width = Integer.parseInt(widthStr);
                float height = Integer.parseInt(heightStr);
                // For 640 by 360, scale = 640 / 360 ≈ 1.778.
                float scale = width * 1.0f / height;
                // Each cover takes half the screen width; on a 1080-pixel screen imgWidth = 540
                // and imgHeight = (int) (540 / 1.778) = 303, keeping the cover's aspect ratio.
                int imgWidth = CommonUtil.getScreenWidth(context) / 2;
                int imgHeight = (int) (imgWidth / scale);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemHoder.videoLayout.getLayoutParams();
                params.width = imgWidth;
                params.height = imgHeight;
                itemHoder.videoLayout.setLayoutParams(params);

                // The play layout gets the same size as the cover layout, so a video added later
                // fills exactly the area the cover filled.
                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) itemHoder.videoPlayLayout.getLayoutParams();
                params1.width = imgWidth;
                params1.height = imgHeight;
                itemHoder.videoPlayLayout.setLayoutParams(params1);
            }
        }
        // A cover with no size in its URL keeps whatever layout size the row already had.
        GlideLoader.LoderVideoImage(context, videoCover, itemHoder.videoCover);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    /**
     * Besides the bound views, the holder exposes start, reset and remove methods for swapping a
     * playing TextureView in and out of videoPlayLayout.
     */
    public class VideoHolder extends RecyclerView.ViewHolder {
        private RelativeLayout videoPlayLayout;
        private View videoLayout;
        private ImageView videoCover;
        private ImageView userIcon;
        private TextView tvLike;
        private TextView tvPreview;
        private ImageView ivGold;

        public VideoHolder(View itemView) {
            super(itemView);
            videoPlayLayout = (RelativeLayout) itemView.findViewById(R.id.video_play_layout);
            videoLayout = itemView.findViewById(R.id.video_layout);
            videoCover = (ImageView) itemView.findViewById(R.id.video_cover);
            userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
            tvLike = (TextView) itemView.findViewById(R.id.tv_like);
            tvPreview = (TextView) itemView.findViewById(R.id.tv_preview);
            ivGold = (ImageView) itemView.findViewById(R.id.iv_gold);
            // The listener consumes every event and builds its own click from the press duration
            // instead of relying on the view's own click handling.
            videoLayout.setOnTouchListener(new View.OnTouchListener() {
                // A release sooner than this many milliseconds after the press counts as a click.
                public static final int MAX_CLICK_DURATION = 500;
                private static final int WHAT_LONG_CLICK = 100;
                private long startClickTime = 0;
                private boolean isActionUp = true;
                // a long press shows the animated preview
                private Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case WHAT_LONG_CLICK:
                                // The GIF loads only if the finger is still down when the delayed
                                // message arrives and the holder is still bound to an item.
                                if (!isActionUp && getAdapterPosition() >= 0 && getAdapterPosition() < mList.size()) {
                                    GlideLoader.LoderGifImage(context, mList.get(getAdapterPosition()).getGifUrl(), videoCover);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Events on a holder with no valid position are still consumed but change
                    // nothing.
                    if (getAdapterPosition() >= 0 && getAdapterPosition() < mList.size()) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Log.e(TAG, "onTouch: ACTION_DOWN");
                                isActionUp = false;
                                // An earlier press's message is dropped, so only this press can
                                // load the GIF.
                                handler.removeMessages(WHAT_LONG_CLICK);
                                // Holding 600 ms gives neither result: it is past the 500 ms click
                                // limit, and the release sets isActionUp before the 800 ms
                                // message, so the handler skips the GIF.
                                handler.sendEmptyMessageDelayed(WHAT_LONG_CLICK, 800);
                                startClickTime = Calendar.getInstance().getTimeInMillis();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                Log.e(TAG, "onTouch: ACTION_MOVE");
                                break;
                            case MotionEvent.ACTION_UP:
                                Log.e(TAG, "onTouch: ACTION_UP");
                                isActionUp = true;
                                // Reloads the still cover over any GIF the long hold may have
                                // started.
                                GlideLoader.LoderVideoImage(context, mList.get(getAdapterPosition()).getCover(), videoCover);
                                long currentTime_up = Calendar.getInstance().getTimeInMillis();
                                // A press released after 300 ms passes this check and reports the
                                // item and its position to the listener.
                                if (currentTime_up - startClickTime < MAX_CLICK_DURATION) {
                                    if (onClickListener != null) {
                                        onClickListener.onClick(mList.get(getAdapterPosition()), getAdapterPosition());
                                    }
                                }
                                startClickTime = 0;
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                Log.e(TAG, "onTouch: ACTION_CANCEL ");
                                // A cancelled gesture restores the cover but never counts as a
                                // click.
                                isActionUp = true;
                                GlideLoader.LoderVideoImage(context, mList.get(getAdapterPosition()).getCover(), videoCover);
                                startClickTime = 0;
                                break;
                        }
                    }
                    return true;
                }
            });
        }

        /**
         * Only startTextureView stores into this field; resetTextureView builds its own local
         * view.
         */
        private TextureView textureView;

        /**
         * Playback starts only once the surface exists, for whichever item the holder is bound to
         * at that moment; a holder bound to no item then starts nothing.
         */
        public void startTextureView() {
            // The cover is hidden so that the video surface behind it shows.
            videoCover.setVisibility(View.INVISIBLE);
            textureView = new TextureView(itemView.getContext());
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Log.e(TAG, " onSurfaceTextureAvailable ");
                    if (getAdapterPosition() >= 0 && getAdapterPosition() < mList.size()) {
                        LikeVideoListEntity.DataBean videoBean = mList.get(getAdapterPosition());
                        // The player receives the item's vid as a string together with its cover,
                        // then the surface it renders into.
                        playerManager.start(videoBean.getVid() + "", videoBean.getCover());
                        playerManager.setSurfaceTexture(surface);
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the SurfaceTexture itself once
                    // it is destroyed.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
            addTextureView(textureView);
        }

        /**
         * Replaces the current TextureView with a new one whose surface goes to the player without
         * calling start, so an ongoing playback is attached to the new surface.
         */
        public void resetTextureView() {
            removeTextureView();
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Log.d(TAG, " onSurfaceTextureAvailable ");
                    playerManager.setSurfaceTexture(surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    Log.d(TAG, " onSurfaceTextureDestroyed ");
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
            addTextureView(textureView);
        }

        public void addTextureView(TextureView textureView) {
            Log.e(TAG, "addTextureView: ");
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Index 0 places the TextureView beneath the layout's other children and is the slot
            // that removeTextureView checks.
            videoPlayLayout.addView(textureView, 0);
            videoPlayLayout.setVisibility(View.VISIBLE);
        }

        public void removeTextureView() {
            Log.e(TAG, "removeTextureView: ");
            videoLayout.setVisibility(View.VISIBLE);
            videoPlayLayout.setVisibility(View.INVISIBLE);
            videoCover.setVisibility(View.VISIBLE);
            // Only the child at index 0 is checked, and it is removed only if it is a TextureView,
            // so one call removes at most one view.
            View view = videoPlayLayout.getChildAt(0);
            if (view instanceof TextureView) {
                Log.d(TAG, "remove at 0 ");
                videoPlayLayout.removeView(view);
            }
        }

    }

}
