// Stands in for cn.finalteam.toolsfinal.StorageUtils (toolsfinal library, served by no registry): getCacheDirectory only.
package cn.finalteam.toolsfinal;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Finds the app's cache folder for a named use.
 */
public class StorageUtils {

    /**
     * Returns the folder dirName inside the app's cache: the external cache when preferExternal is
     * set and external storage is mounted and usable, the internal cache otherwise. The folder is
     * created when it can be.
     */
    public static File getCacheDirectory(Context context, boolean preferExternal, String dirName) {
        File base = null;
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null || (!base.exists() && !base.mkdirs())) {
            base = context.getCacheDir();
        }
        File dir = new File(base, dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
