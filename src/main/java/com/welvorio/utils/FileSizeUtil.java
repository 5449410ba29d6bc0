/*
 * Computes the size of a file, or the summed size of all files under a directory, in a chosen
 * binary unit: getSize walks the tree recursively and getFileOrFilesSize scales the byte total.
 */
package com.welvorio.utils;

import java.io.File;

/**
 * 文件/文件夹大小
 */
public class FileSizeUtil {

    private static final int SIZETYPE_B = 1;
    private static final int SIZETYPE_KB = 2;
    private static final int SIZETYPE_MB = 3;
    private static final int SIZETYPE_GB = 4;

    /**
     * 文件或文件夹（各文件之和）的大小，unit 1=B 2=KB 3=MB 4=GB
     */
    public static double getFileOrFilesSize(String path, int unit) {
        long size = path == null ? 0 : getSize(new File(path));
        switch (unit) {
            case SIZETYPE_KB:
                return size / 1024.0;
            case SIZETYPE_MB:
                return size / (1024.0 * 1024);
            case SIZETYPE_GB:
                return size / (1024.0 * 1024 * 1024);
            // Any unit other than 2, 3 or 4, including 1, gives plain bytes; 1536 bytes with unit
            // 2 gives 1.5.
            default:
                return size;
        }
    }

    /**
     * A path that does not exist is neither a file nor listable, so it adds 0.
     */
    private static long getSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }
}
