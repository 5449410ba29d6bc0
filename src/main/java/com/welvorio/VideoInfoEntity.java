/*
 * Wraps one video's details in a DataBean reached through getData, which never returns null. The
 * bean exposes ids, media URLs, title, tags, counters and flags through getters only.
 */
package com.welvorio;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频详情（browseUrl、/video/getVideoDetails 返回）
 */
public class VideoInfoEntity {

    private DataBean data = new DataBean();

    public DataBean getData() {
        // Replaces a null field with an empty bean and keeps it, so later calls return the same
        // object.
        if (data == null) {
            data = new DataBean();
        }
        return data;
    }

    public static class DataBean {
        private long id;
        private long uid;
        private String userIcon;
        private String cover;
        private String url;
        private String title;
        /**
         * Starts as an empty list. getTagName returns the field as is, without the null guard that
         * getData has.
         */
        private List<String> tagName = new ArrayList<>();
        private int likeNum;
        private int lookNum;
        private boolean like;
        private boolean finance;
        private boolean firstLook;
        private boolean visitor;

        public long getId() {
            return id;
        }

        public long getUid() {
            return uid;
        }

        public String getUserIcon() {
            return userIcon;
        }

        public String getCover() {
            return cover;
        }

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }

        public List<String> getTagName() {
            return tagName;
        }

        public int getLikeNum() {
            return likeNum;
        }

        public int getLookNum() {
            return lookNum;
        }

        public boolean isLike() {
            return like;
        }

        public boolean isFinance() {
            return finance;
        }

        public boolean isFirstLook() {
            return firstLook;
        }

        public boolean isVisitor() {
            return visitor;
        }
    }
}
