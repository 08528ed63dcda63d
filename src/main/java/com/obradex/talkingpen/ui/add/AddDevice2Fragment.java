/*
 * Second step of the add-device flow: it settles the Wi-Fi network name and password to hand on,
 * checks the permissions and settings needed to read the network, then moves to the third step. A
 * runnable on the fragment's handler polls the current connection every 500 ms until a network is
 * set, either from a live connection below 3000 MHz or from the selection dialog. The isSelectWiFi
 * flag stops the poll, and the button text, switched between the select-Wi-Fi and next strings, is
 * itself the state that decides whether next acts. On resume the fragment checks fine location,
 * then the location switch, then on one platform release the write-settings grant; each step opens
 * a dialog or system screen and re-checks when the user returns. Tapping next stores the name and
 * password, then requests any missing location and, on newer releases, Bluetooth permissions
 * before navigating.
 */
package com.obradex.talkingpen.ui.add;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.app.MApplication;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.ui.dialog.InfoDialog;
import com.obradex.talkingpen.ui.dialog.WiFiSelectDialog;
import com.obradex.talkingpen.util.ByteIntConverter;
import com.obradex.talkingpen.util.DemoUtils;
import com.obradex.talkingpen.util.EBTools;
import com.obradex.talkingpen.util.MyConfig;
import com.obradex.talkingpen.util.PermissionHelper;
import com.obradex.talkingpen.util.PreferenceUtil;
import com.obradex.talkingpen.wifi.LocalWifiPwd;
import com.obradex.talkingpen.wifi.WifiConnector;
import com.obradex.talkingpen.wifi.WifiResultsUtil;

import java.util.ArrayList;
import java.util.List;

public class AddDevice2Fragment extends Fragment implements View.OnClickListener {
    /**
     * Runs both the network poll and the delayed keyboard hide; onPause removes only the poll.
     */
    private Handler handler = new Handler();
    private View root;
    private TextView s_sid_name;
    private EditText password_edit;
    private TextView next_btn;
    /**
     * Set once a network comes from the connection or the dialog. While it is false the poll keeps
     * running and next stays inactive; nothing in this class sets it back to false.
     */
    private boolean isSelectWiFi = false;
    private LocalWifiPwd pwdProxy;
    /**
     * Request codes: 5 goes with the activity-level permission request, 1 and 3 come back through
     * onActivityResult, and REQUEST_BLUFI below reaches this fragment's permission callback.
     */
    private static final int LOCATION_REQUEST_CODE = 5;
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 1;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 3;

    private boolean isVisiblePassword = false;
    private ImageView visible_icon;
    /**
     * Preference key for whether the password shows in clear text, so the choice carries over to
     * later visits.
     */
    private String VISIBLE_PASSWORD_KEY = "visible_password";

    /**
     * Each run re-reads the connection. While no network is set it re-posts itself after removing
     * any pending copy, so only one poll is queued. Once a network is set it relabels the button
     * to next and checks the password length.
     */
    private Runnable findWiFi = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            showCurNetwork();
            if (!isSelectWiFi) {
                next_btn.setText(R.string.select_wifi);
                handler.removeCallbacks(findWiFi);
                handler.postDelayed(findWiFi, 500);
            } else {
                next_btn.setText(R.string.next);
                checkEnableNextButton();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Holds saved passwords keyed by network name; they are read when a network is chosen and
        // written when next is tapped.
        pwdProxy = new LocalWifiPwd(getActivity());
        root = inflater.inflate(R.layout.fragment_add_device2, container, false);
        s_sid_name = root.findViewById(R.id.s_sid_name);
        visible_icon = root.findViewById(R.id.visible_icon);
        visible_icon.setOnClickListener(this);
        password_edit = root.findViewById(R.id.password_edit);
        next_btn = root.findViewById(R.id.next_btn);
        next_btn.setOnClickListener(this);
        root.findViewById(R.id.change_wifi).setOnClickListener(this);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        // Shows the connected name straight away; the first poll overwrites it with the text
        // showCurNetwork sets.
        WifiInfo curWifi = WifiResultsUtil.getCurrentWifiInfo();
        if (curWifi != null) {
            s_sid_name.setText(curWifi.getSSID());
        }
        password_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated on every edit, so the next button tracks the password length as it
                // is typed.
                checkEnableNextButton();
            }
        });
        // Restores the saved show-password choice before the view is returned, so the field opens
        // in that mode.
        isVisiblePassword = (boolean) PreferenceUtil.get(getActivity(), VISIBLE_PASSWORD_KEY, false);
        setVisiblePassword();
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts the polling again while no network is chosen.
        handler.removeCallbacks(findWiFi);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The keyboard is hidden now and again after 700 ms; the delayed run does nothing once the
        // fragment has no activity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                hideSoftKeyboard();
            }
        }, 700);
        hideSoftKeyboard();
        if (!isSelectWiFi) {
            // Polling restarts only while no network is set; onPause cleared any pending run.
            handler.postDelayed(findWiFi, 500);
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        List<String> permissionFineLocation = new ArrayList<>();
        permissionFineLocation.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Checks the fine permission the dialog asks for: approximate location alone does not give
        // the network's name.
        if (!PermissionHelper.hasPermission(context, permissionFineLocation)) {
            // No grant yet: either a dialog explains and then asks, or a settings screen opens if
            // the last request returned almost at once.
            requestFineLocationPermission();
        } else {
            // With the grant, the device location switch is checked next, then the write-settings
            // step.
            onGotLocationPermission();
        }
    }

    /**
     * Permission {@link Manifest.permission#ACCESS_FINE_LOCATION} has got.
     */
    private void onGotLocationPermission() {
        if (getActivity() == null) {
            return;
        }
        // The permission alone is not enough here; the flow also requires the device location
        // setting to be on, otherwise a dialog leads to the location settings screen.
        if (DemoUtils.isLocationEnabled(getActivity())) {
            onLocationSettingEnabled();
        } else {
            showReqPermission();
        }
    }

    private void onLocationSettingEnabled() {
        // The write-settings grant is demanded only when the platform level is 23 and the release
        // string is exactly "6.0"; every other device goes straight on. Example: a level-23 device
        // reporting "6.0.1" skips the check.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && "6.0".equals(Build.VERSION.RELEASE)) {
            if (!Settings.System.canWrite(getActivity())) {
                requestWriteSettingsPermission();
                return;
            }
        }
        onGotWriteSettingsPermission();
    }

    private void onGotWriteSettingsPermission() {

    }

    private void requestWriteSettingsPermission() {
        // Same dialog pattern as the location prompts: cancel leaves the flow, and confirm opens
        // the system write-settings page for this package.
        final InfoDialog dialog = new InfoDialog(getActivity());
        dialog.setTitle(R.string.enable_write_setting_title);
        dialog.setInfo(R.string.enable_write_setting_info);
        dialog.setInfoGravity(Gravity.START);
        dialog.setConfirmText(getString(R.string.goto_open_location));
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                // Pops back to the my-pen destination; the false argument keeps that destination
                // on the stack.
                Navigation.findNavController(root).popBackStack(R.id.navigation_my_pen, false);
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                if (getActivity() == null) {
                    return;
                }
                // Checked again at tap time, so a grant made in the meantime skips the settings
                // page.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && "6.0".equals(Build.VERSION.RELEASE)) {

                    if (!Settings.System.canWrite(getActivity())) {
                        // need enable write setting
                        try {
                            Intent settingIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                            // The answer returns to onActivityResult with code 3, which checks the
                            // grant again.
                            startActivityForResult(settingIntent, REQUEST_CODE_WRITE_SETTINGS);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                }
            }
        });
        dialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getActivity() == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            // Coming back from the location screen continues only if the switch is now on. Either
            // way, the onResume that follows runs the whole chain again and shows the dialog again
            // if location is still off.
            if (DemoUtils.isLocationEnabled(getActivity())) {
                onLocationSettingEnabled();
            }
        } else if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Any level from 23 up is accepted here, unlike the exact-release test that led to the
            // request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(getActivity())) {
                onGotWriteSettingsPermission();
            }
        }
    }

    private void hideSoftKeyboard() {
        // Focus is cleared before hiding; the field's window token tells the input method which
        // window to hide from.
        View view = password_edit;
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void requestFineLocationPermission() {
        // A re-check within 300 ms of the last confirm is taken as the system answering without
        // showing its dialog, as it does once the user has refused for good, so a settings screen
        // opens instead. Example: confirm at t and re-check at t+120 ms leads to settings; at
        // t+2000 ms the dialog shows again. Zero means nothing was requested yet.
        if (preRequestFineLocationTime != 0 && System.currentTimeMillis() - preRequestFineLocationTime <= 300) {
            enterSetting();
            return;
        }
        final InfoDialog dialog = new InfoDialog(getActivity());
        dialog.setTitle(R.string.enable_location_title);
        dialog.setInfo(R.string.enable_location_info);
        dialog.setInfoGravity(Gravity.START);
        dialog.setConfirmText(getString(R.string.goto_open_location));
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                Navigation.findNavController(root).popBackStack(R.id.navigation_my_pen, false);
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                if (getActivity() == null) {
                    return;
                }
                // Stamped just before asking, so the onResume that follows the system's answer can
                // measure the gap.
                preRequestFineLocationTime = System.currentTimeMillis();
                // Asked through the activity, so this fragment's onRequestPermissionsResult does
                // not see code 5; the outcome is read by the permission check in the next
                // onResume.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_REQUEST_CODE);
            }
        });
        dialog.show();
    }

    private void showReqPermission() {
        // Shown when the permission is granted but location is switched off; confirm opens the
        // location settings screen with code 1.
        final InfoDialog dialog = new InfoDialog(getActivity());
        dialog.setTitle(R.string.open_location_title);
        dialog.setInfo(R.string.open_location_info);
        dialog.setInfoGravity(Gravity.START);
        dialog.setConfirmText(getString(R.string.goto_open_location));
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                Navigation.findNavController(root).popBackStack(R.id.navigation_my_pen, false);
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                enableLocationSetting();
            }
        });
        dialog.show();
    }

    private void enableLocationSetting() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    /**
     * Time of the last confirmed fine-location request, in epoch milliseconds; 0 until the first
     * one.
     */
    private long preRequestFineLocationTime = 0L;

    private void showCurNetwork() {
        // The live connection is read only while nothing is chosen, so the poll never overwrites a
        // network picked in the dialog.
        if (isSelectWiFi) {
            return;
        }
        if (WifiResultsUtil.isWiFiNetwork()) {
            Context appContext = MApplication.me().getApplicationContext();
            WifiManager myWifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (myWifiManager != null) {
                WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
                if (myWifiInfo != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Frequency is in MHz: 2437 passes, while 5180 shows as unsupported and
                        // returns without setting the flag, so the poll keeps checking until the
                        // connection changes or a network is picked. Below level 21 the band is
                        // not read and any connection is accepted.
                        if (myWifiInfo.getFrequency() >= 3000) {
                            //current network 5GHz not support
                            s_sid_name.setText(R.string.unsupported_network);
                            return;
                        }
                    }
                    String ssid = myWifiInfo.getSSID();
                    if (ssid != null) {
                        // The unquoted name is both shown and used as the saved-password key,
                        // matching the label text that next later stores under.
                        s_sid_name.setText(WifiConnector.makeSSIDNoneQuoted(ssid));
                        isSelectWiFi = true;
                        String pwd = pwdProxy.readPwd(WifiConnector.makeSSIDNoneQuoted(ssid));
                        if (pwd != null) {
                            password_edit.setText(pwd);
                            // Puts the cursor after the filled-in password.
                            password_edit.setSelection(pwd.length());
                        } else {
                            password_edit.setText("");
                        }
                        // On the poll's first success the label still reads select-Wi-Fi, so this
                        // call changes nothing; the poll's own call after relabelling does the
                        // work.
                        checkEnableNextButton();
                        return;
                    }//end if ssid != null
                }//end if myWifiInfo != null
            }//end if myWifiManager != null
        }//end if current network is wifi
        //show unknown network
        s_sid_name.setText(R.string.unknown_network);
    }

    private void checkEnableNextButton() {
        // Only when the label reads the next string does password length decide. Trimmed length
        // counts, so "1234567 " with a trailing space has 7 and stays disabled, while 8 or more
        // enables it. With any other label the enabled state is left as it is.
        if (isSelectWiFi && getActivity() != null)
            if (MApplication.me().getResources().getString(R.string.next).equals(next_btn.getText().toString())) {
                String password = password_edit.getText().toString().trim();
                next_btn.setEnabled(password.length() >= 8);
            }
    }

    private void selectWiFi() {
        // A network picked here sets the flag and halts the live reads; if a poll run is still
        // pending, it sees the flag and switches the label to next.
        WiFiSelectDialog dialog = new WiFiSelectDialog(getActivity());
        dialog.setLinkWarningListener(new WiFiSelectDialog.ILinkWarningListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog, ScanResult scanResult) {
                dialog.dismiss();
                // The scan name passes through ByteIntConverter first; the converted text is both
                // the label and the key for the saved password.
                s_sid_name.setText(ByteIntConverter.convertHex2GBK(scanResult.SSID));
                String pwd = pwdProxy.readPwd(ByteIntConverter.convertHex2GBK(scanResult.SSID));
                if (pwd != null) {
                    password_edit.setText(pwd);
                    password_edit.setSelection(pwd.length());
                } else {
                    password_edit.setText("");
                }
                isSelectWiFi = true;
                checkEnableNextButton();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                Navigation.findNavController(v).popBackStack();
                break;
            case R.id.change_wifi:
                selectWiFi();
                break;
            case R.id.visible_icon:
                // The toggle is saved at once; focus and the cursor are then put back at the end
                // after the input type changes.
                isVisiblePassword = !isVisiblePassword;
                PreferenceUtil.put(getActivity(), VISIBLE_PASSWORD_KEY, isVisiblePassword);
                setVisiblePassword();
                password_edit.requestFocus();
                password_edit.setSelection(password_edit.getText().toString().length());
                break;
            case R.id.next_btn:
                String namenext = v.getContext().getString(R.string.next);
                // Acts only when the label reads next; with the select-Wi-Fi label the tap does
                // nothing.
                if (next_btn.getText().toString().equals(namenext)) {
                    String s_sid = s_sid_name.getText().toString().trim();
                    String s_pwd = password_edit.getText().toString().trim();
                    // The trimmed name and password go to the shared JYPenHttpApi instance and are
                    // saved locally under that name, for prefill next time.
                    JYPenHttpApi.getInstance().setS_sid(s_sid);
                    JYPenHttpApi.getInstance().setPassword(s_pwd);
                    pwdProxy.writePwd(s_sid, s_pwd);
                    //Configure network
                    mView = v;
                    checkPermission();
                }
                break;
        }
    }

    private void checkPermission() {
        // Collects only missing permissions: both location grants are checked on every level, and
        // the three Bluetooth ones on level 31 and up. Example: fine granted and coarse missing on
        // level 30 gives a one-item request.
        List<String> permissions = new ArrayList<>();
        if (!EBTools.checkHasPermissionAbove23(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!EBTools.checkHasPermissionAbove23(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!EBTools.checkHasPermissionAbove23(getActivity(), Manifest.permission.BLUETOOTH_SCAN)) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (!EBTools.checkHasPermissionAbove23(getActivity(), Manifest.permission.BLUETOOTH_ADVERTISE)) {
                permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
            if (!EBTools.checkHasPermissionAbove23(getActivity(), Manifest.permission.BLUETOOTH_CONNECT)) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        if (permissions.size() > 0) {
            checkAppPermissions(permissions, REQUEST_BLUFI);
        } else {
            // Nothing is missing, so the flow goes straight to the third step.
            Navigation.findNavController(mView).navigate(R.id.navigation_add_device3, null, MyConfig.options);
        }
    }

    /**
     * 16, distinct from the other request codes in this class.
     */
    private static final int REQUEST_BLUFI = 0x10;

    /**
     * The clicked view saved by onClick, read only for navigation after permissions.
     */
    private View mView;

    public void checkAppPermissions(List<String> permissions, int requestCode) {
        // Asked through the fragment, so the answer reaches its onRequestPermissionsResult.
        requestPermissions(permissions.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUFI) {
            // The flow moves on only when every permission requested is granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            // A denial leaves the user on this screen; tapping next again repeats the request.
            if (granted) {
                Navigation.findNavController(mView).navigate(R.id.navigation_add_device3, null, MyConfig.options);
            }
        }
    }

    private void setVisiblePassword() {
        // Visible mode sets only the visible-password variation, while hidden mode combines the
        // text class with the password variation. The icon shows the opposite state, the one a tap
        // switches to.
        if (isVisiblePassword) {
            visible_icon.setImageResource(R.mipmap.password_invisible);
            password_edit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            password_edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            visible_icon.setImageResource(R.mipmap.password_visible);
        }
    }

    private void enterSetting() {
        // Logs at error level under a generic tag each time this settings fallback is taken.
        Log.e("tag", "enterSetting");
        String BRAND = android.os.Build.BRAND;
        // The lowercased Build.BRAND is matched against fixed names to pick a vendor permission
        // screen; any other brand gets the standard app details page.
        if (TextUtils.equals(BRAND.toLowerCase(), "redmi") || TextUtils.equals(BRAND.toLowerCase(), "xiaomi")) {
            gotoMiuiPermission();
        } else if (TextUtils.equals(BRAND.toLowerCase(), "meizu")) {
            gotoMeizuPermission();
        } else if (TextUtils.equals(BRAND.toLowerCase(), "huawei") || TextUtils.equals(BRAND.toLowerCase(), "honor")) {
            gotoHuaweiPermission();
        } else {
            startActivity(getAppDetailSettingIntent());
        }
    }

    /**
     * 跳转小米权限设置
     */
    private void gotoMiuiPermission() {
        if (getActivity() == null) {
            return;
        }
        try {
            // Two vendor activity names are tried in turn; if both fail to start, the standard
            // details page opens.
            Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            localIntent.putExtra("extra_pkgname", getActivity().getPackageName());

            startActivity(localIntent);
        } catch (Exception e) {
            try {
                Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                localIntent.putExtra("extra_pkgname", getActivity().getPackageName());

                startActivity(localIntent);
            } catch (Exception e1) { // 否则跳转到应用详情
                startActivity(getAppDetailSettingIntent());
            }
        }
    }

    /**
     * 跳转魅族权限管理
     */
    private void gotoMeizuPermission() {
        try {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package name here is a fixed string, not read from the context.
            intent.putExtra("packageName", "cn.elvefen.wifitalkingpen");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            startActivity(getAppDetailSettingIntent());
        }
    }

    /**
     * 华为跳转到应用详情页面
     */
    private void gotoHuaweiPermission() {
        startActivity(getAppDetailSettingIntent());
    }

    private Intent getAppDetailSettingIntent() {
        Intent localIntent = new Intent();
        // With no activity, a bare intent with no action is returned.
        if (getActivity() == null) {
            return localIntent;
        }
        // NEW_TASK opens the details page in its own task; the package URI names this app.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        localIntent.setData(uri);

        return localIntent;
    }

}
