/*
 * File helpers for the app's web package area and temporary files. Base folders come from external
 * app storage, falling back to internal storage when it is unavailable; getWidgetPath creates the
 * package folder on demand, and the create and clear methods build on it. copyFolder merges one
 * directory tree into another, and clearDownloadWidgetFile removes a downloaded package tree
 * unless it resolves to the installed widget folder.
 */
package com.welvorio.utils;

import android.content.Context;

import com.welvorio.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具：热更新包目录、临时文件
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * 外部存储中的网页包目录，以分隔符结尾
     */
    public static String getWidgetPath() {
        File dir = new File(getBaseDir(MyApplication.getInstance()), "h5widget");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The trailing separator lets callers append a name directly, as clearDownloadWidgetFile
        // does with "widget".
        return dir.getAbsolutePath() + File.separator;
    }

    public static boolean fileIsExists(String path) {
        try {
            // A null path gives false.
            return path != null && new File(path).exists();
        } catch (Exception e) {
            return false;
        }
    }

    public static File makeRootDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 把 src 目录的内容复制到 dst 目录（已有同名文件覆盖）
     */
    public static void copyFolder(String src, String dst) {
        try {
            File from = new File(src);
            File to = new File(dst);
            // Canonical paths resolve ".." and links, so copying a folder onto itself is skipped
            // instead of reading and writing the same files.
            if (from.getCanonicalPath().equals(to.getCanonicalPath())) {
                return;
            }
            copy(from, to);
        } catch (IOException e) {
            LogUtil.e(TAG, "copyFolder: " + e);
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // The target folder is created if needed, and files there that are not in the source
            // are left alone, so the copy merges into dst.
            if (!to.exists()) {
                to.mkdirs();
            }
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(to, child.getName()));
                }
            }
        } else if (from.isFile()) {
            InputStream in = new FileInputStream(from);
            // FileOutputStream truncates an existing target, so same-named files are replaced.
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
        }
    }

    /**
     * 删除已安装的下载包目录；若它就是安装目录 widget 本身则保留
     */
    public static void clearDownloadWidgetFile(String path) {
        if (CommonUtil.isBlank(path)) {
            return;
        }
        File file = new File(path);
        try {
            // Comparing canonical paths protects the installed package folder even when path
            // spells it differently; if a path cannot be resolved, nothing is deleted.
            if (file.getCanonicalPath().equals(new File(getWidgetPath() + "widget").getCanonicalPath())) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        delete(file);
    }

    private static void delete(File file) {
        // Children are removed first because File.delete only removes empty directories; failures
        // are not reported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * 临时目录中新建的空文件，失败返回 null
     */
    public static File createTempFile(String name) {
        File dir = new File(getCacheBaseDir(MyApplication.getInstance()), "temp");
        return createFile(dir, name);
    }

    /**
     * 网页包目录中的文件，失败返回 null
     */
    public static File createWidgetFile(String name) {
        return createFile(new File(getWidgetPath()), name);
    }

    private static File createFile(File dir, String name) {
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, name);
            // An existing file is returned as it is, not emptied.
            if (!file.exists()) {
                file.createNewFile();
            }
            return file;
        } catch (IOException e) {
            LogUtil.e(TAG, "createFile: " + e);
            return null;
        }
    }

    private static File getBaseDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is not available, hence the
        // internal fallback.
        return dir != null ? dir : context.getFilesDir();
    }

    private static File getCacheBaseDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
