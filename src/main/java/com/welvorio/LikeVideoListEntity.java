/*
 * Holds one page of related videos: a list of DataBean items plus hasnext and nextCursor for
 * requesting the next page. The list getter and the cover getter turn null into empty values, so
 * callers can use them without null checks.
 */
package com.welvorio;

import java.util.ArrayList;
import java.util.List;

/**
 * 相关视频列表（likeVideoUrl 返回）
 */
public class LikeVideoListEntity {

    private boolean hasnext;
    private String nextCursor;
    private List<DataBean> data = new ArrayList<>();

    public boolean isHasnext() {
        return hasnext;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    /**
     * Returns the same list on every call. If the field was left null, it first creates and keeps
     * an empty list.
     */
    public List<DataBean> getData() {
        if (data == null) {
            data = new ArrayList<>();
        }
        return data;
    }

    public static class DataBean {
        private long vid;
        private long vuid;
        private String cover = "";
        private String gifUrl;
        private String icon;
        private int likeCount;
        private int views;
        private boolean ifLook;

        public long getVid() {
            return vid;
        }

        public long getVuid() {
            return vuid;
        }

        /**
         * A null cover is reported as an empty string. The field also starts empty, so this getter
         * never returns null.
         */
        public String getCover() {
            return cover == null ? "" : cover;
        }

        public String getGifUrl() {
            return gifUrl;
        }

        public String getIcon() {
            return icon;
        }

        public int getLikeCount() {
            return likeCount;
        }

        /**
         * likeCount is the only field with a setter, so it is the one value callers can change
         * after the bean is filled.
         */
        public void setLikeCount(int likeCount) {
            this.likeCount = likeCount;
        }

        public int getViews() {
            return views;
        }

        public boolean isIfLook() {
            return ifLook;
        }
    }
}
