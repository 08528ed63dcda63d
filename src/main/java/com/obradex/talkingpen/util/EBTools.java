package com.obradex.talkingpen.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Runtime permission checks and requests (Android 6.0 and later; granted at install before).
 */
public class EBTools {

    public static boolean checkHasPermissionAbove23(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permissions through the activity, so the answer reaches the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public static void checkPermissionAbove23(Activity activity, List<String> permissions, int requestCode) {
        if (activity == null || permissions == null || permissions.isEmpty()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
    }
}
