/*
 * Serializable holder for a single image location, either a local path or a network address,
 * created by the nested Builder, which copies its path into a new model.
 */
package com.welvorio.image;

import java.io.Serializable;

/**
 * 图片浏览的图片Bean（本地路径或网络地址）
 */
public class ImageModel implements Serializable {
    private static final long serialVersionUID = 3127748360125524187L;
    public String path;

    public String getPath() {
        return path;
    }

    public static class Builder {
        private String path;

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public ImageModel build() {
            ImageModel model = new ImageModel();
            model.path = path;
            return model;
        }
    }
}
