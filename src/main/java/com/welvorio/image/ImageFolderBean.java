/*
 * Serializable holder for one image folder: its name, path and thumbnail path, plus public count
 * and position fields.
 */
package com.welvorio.image;

import java.io.Serializable;

/**
 * 文件夹Bean
 */
public class ImageFolderBean implements Serializable {
    private static final long serialVersionUID = 6645873496414509455L;
    public String fileName;
    public String path;
    public String thumbnailsPath;
    public int pisNum = 0;
    public int position;//第几组
    public int selectPosition;//组内部，第几个
    public int _id;//下标，主键

}
