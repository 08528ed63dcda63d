/*
 * Acts as the "my pen" menu: each row either navigates to another screen or opens a Bluetooth
 * dialog. onResume sends the user to login when the refresh token is no longer valid. It also
 * shows or hides the debug and bluetooth rows from two Config flags, set on the About screen and
 * the debug screen. Rows that touch Bluetooth first pass location and Bluetooth permission checks,
 * and the remote and update rows open only while JYPenApi reports the device online. Apart from
 * the login redirect, each navigation uses the shared MyConfig.options.
 */
package com.obradex.talkingpen.ui.MyPen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.Config;
import com.obradex.talkingpen.ble.baseble.ViseBluetooth;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.ui.dialog.BluetoothConnectDialog;
import com.obradex.talkingpen.util.DemoUtils;
import com.obradex.talkingpen.util.MyConfig;

public class MyPenFragment extends Fragment implements View.OnClickListener {
    private View root;
    private View debug_btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_notifications, container, false);

        root.findViewById(R.id.add_device_btn).setOnClickListener(this);
        root.findViewById(R.id.bluetooth_btn).setOnClickListener(this);
        root.findViewById(R.id.remote_btn).setOnClickListener(this);
        root.findViewById(R.id.download_btn).setOnClickListener(this);
        root.findViewById(R.id.my_account_btn).setOnClickListener(this);
        root.findViewById(R.id.baby_inf_btn).setOnClickListener(this);
        root.findViewById(R.id.update_btn).setOnClickListener(this);
        root.findViewById(R.id.about_btn).setOnClickListener(this);

        debug_btn = root.findViewById(R.id.debug_btn);
        debug_btn.setOnClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // After the redirect the visibility updates below still run on this view.
        if (!JYPenHttpApi.getInstance().isFreshTokenValid()) {
            Navigation.findNavController(root).navigate(R.id.navigation_login_select, null);
        }

        // This flag is flipped by six quick taps on the About screen's version row.
        if (Config.getInstance().isShowDebugMenu()) {
            debug_btn.setVisibility(View.VISIBLE);
        } else {
            debug_btn.setVisibility(View.GONE);
        }

        // Follows the video flag toggled by the debug screen's bluetooth switch.
        if (Config.getInstance().isVideoOn()) {
            root.findViewById(R.id.bluetooth_btn).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.bluetooth_btn).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_btn:
                Navigation.findNavController(v).navigate(R.id.navigation_local_download_management, null, MyConfig.options);
                break;
            case R.id.about_btn:
                Navigation.findNavController(v).navigate(R.id.navigation_about, null, MyConfig.options);
                break;
            case R.id.add_device_btn:
                // Location is checked before Bluetooth; if either check fails the click ends with
                // no navigation.
                if (!DemoUtils.checkAndSetLocationReqPermission(getActivity())) {
                    return;
                }

                if (!ViseBluetooth.checkAndSetBluetoothReqPermission(getActivity())) {
                    return;
                } else {
                    // Any current Bluetooth connection is dropped before the add-device flow
                    // starts.
                    ViseBluetooth.getInstance().disconnect();
                }

                Navigation.findNavController(v).navigate(R.id.navigation_add_device1, null, MyConfig.options);
                break;
            case R.id.bluetooth_btn:
                if (!DemoUtils.checkAndSetLocationReqPermission(getActivity())) {
                    return;
                }

                if (!ViseBluetooth.checkAndSetBluetoothReqPermission(getActivity())) {
                    return;
                } else {
                    BluetoothConnectDialog dialog = new BluetoothConnectDialog(getActivity());
                    dialog.show();
                }
                break;
            case R.id.remote_btn:
                // The remote screen, like the update row below, opens only while the device is
                // online; otherwise a device-offline toast is shown.
                if (JYPenApi.getInstance().isDeviceOnline()) {
                    Navigation.findNavController(v).navigate(R.id.navigation_remote, null, MyConfig.options);
                } else {
                    Toast.makeText(v.getContext(), R.string.device_offline, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.baby_inf_btn:
                Navigation.findNavController(v).navigate(R.id.navigation_baby_info, null, MyConfig.options);
                break;
            case R.id.my_account_btn:
                Navigation.findNavController(v).navigate(R.id.navigation_my_account, null, MyConfig.options);
                break;
            case R.id.debug_btn:
                Navigation.findNavController(v).navigate(R.id.navigation_debug, null, MyConfig.options);
                break;
            case R.id.update_btn:
                // Opens the pen details screen, where the firmware update can be started.
                if (JYPenApi.getInstance().isDeviceOnline()) {
                    Navigation.findNavController(v).navigate(R.id.navigation_about_talking_pen, null, MyConfig.options);
                } else {
                    Toast.makeText(v.getContext(), R.string.device_offline, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
