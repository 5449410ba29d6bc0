/*
 * Persists Serializable values as files under the app's files folder, one file per key, so they
 * survive restarts. get returns one shared instance per folder path, and that instance's
 * synchronized put and getAsObject take turns on its files. Putting null removes the entry.
 */
package com.welvorio.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件缓存：对象序列化存在应用私有目录，重启后仍可读取
 */
public class MsgCache {

    private static final String TAG = "MsgCache";
    /**
     * Keyed by absolute folder path and guarded by synchronizing on the map itself in get.
     */
    private static final Map<String, MsgCache> instances = new HashMap<>();

    private final File cacheDir;

    private MsgCache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static MsgCache get(Context context) {
        File dir = new File(context.getFilesDir(), "MsgCache");
        synchronized (instances) {
            MsgCache cache = instances.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new MsgCache(dir);
                instances.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    private File fileOf(String key) {
        // The file name is the decimal text of key.hashCode(), so a null key throws
        // NullPointerException.
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    public synchronized void put(String key, Serializable value) {
        // The folder is created on first write, so reading before any write just finds no file.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File file = fileOf(key);
        if (value == null) {
            file.delete();
            return;
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(value);
        } catch (Exception e) {
            // Failures are logged, not thrown, so callers cannot tell that a write failed.
            LogUtil.e(TAG, "put " + key + ": " + e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 读取缓存对象，没有或读取失败返回 null
     */
    public synchronized Object getAsObject(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            // The stored object comes back as Object; the caller casts it to the type it put.
            return in.readObject();
        } catch (Exception e) {
            LogUtil.e(TAG, "getAsObject " + key + ": " + e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
