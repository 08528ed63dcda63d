/*
 * Static helpers that pretty-print objects as JSON and decide whether location can be used,
 * meaning the coarse location permission is granted and a network or GPS provider is on.
 * checkAndSetLocationReqPermission builds on the location checks: when both already hold it
 * returns true at once. Otherwise it shows one or two InfoDialogs, one leading to a permission
 * request and one to the system location settings, and returns false. The caller learns the
 * outcome later through the activity's request codes.
 */
package com.obradex.talkingpen.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Gravity;

import androidx.core.app.ActivityCompat;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.ui.dialog.InfoDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 示例工具类
 */
public class DemoUtils {

    public static String toFormatJson(Object t) {
        // With HTML escaping disabled, characters such as < > & = are written literally instead of
        // as unicode escapes. Pretty printing adds line breaks and indentation.
        Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
        return gson.toJson(t);
    }

    /**
     * 定位服务是否可用
     *
     * @param context
     * @return true:已打开  false:未打开
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager  = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // getSystemService can return null, and that case counts as location being off.
        if (locationManager == null) {
            return false;
        }
        boolean network_provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps_provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Either provider alone is enough, so GPS off with network on still returns true.
        return (network_provider || gps_provider);
    }

    public static boolean isLocationPermission(Context context) {
        List<String> permissionList = new ArrayList<>();
        permissionList.add("android.permission.ACCESS_COARSE_LOCATION");
        // Only the coarse permission is checked here.
        return  (PermissionHelper.hasPermission(context, permissionList));
    }

    public static boolean isLocationCanUse(Context context) {
        return (isLocationPermission(context) && isLocationEnabled(context));
    }

    public static boolean checkAndSetLocationReqPermission(final Activity activity) {
        if (isLocationCanUse(activity)) {
            return true;
        }
        // Both this block and the next can run in one call, so two dialogs may be shown together.
        if (isLocationPermission(activity) == false) {
            InfoDialog dlg = new InfoDialog(activity);
            dlg.setTitle(R.string.enable_location_title);
            dlg.setInfo(R.string.enable_location_info);
            dlg.setInfoGravity(Gravity.START);
            dlg.setConfirmText(activity.getString(R.string.goto_open_location));
            dlg.setCancelText(activity.getString(R.string.cancel));
            dlg.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    // The answer reaches the activity's onRequestPermissionsResult with
                    // LOCATION_REQUEST_CODE.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{"android.permission.ACCESS_FINE_LOCATION"}, MainActivity.LOCATION_REQUEST_CODE);
                }
            });
            dlg.show();
        }
        if (isLocationEnabled(activity) == false) {
                InfoDialog dlg = new InfoDialog(activity);
                dlg.setTitle(R.string.open_location_title);
                dlg.setInfo(R.string.open_location_info);
                dlg.setInfoGravity(Gravity.START);
                dlg.setConfirmText(activity.getString(R.string.goto_open_location));
                dlg.setCancelText(activity.getString(R.string.cancel));
                dlg.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        Intent intent= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // On return from settings, the activity's onActivityResult receives
                        // REQUEST_CODE_LOCATION_SETTINGS and can check again.
                        activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_LOCATION_SETTINGS);
                    }
                });
                dlg.show();
            }
        // False even after dialogs are shown, since the user has not acted yet; callers re-check
        // after the results arrive.
        return false;
    }

}
