/*
 * Presents developer switches kept in the shared Config: network region, emulator mode, log
 * writing and the video flag, plus viewing and uploading the log. Each switch reads its current
 * Config value, writes the opposite, then calls updateUI so the check icons and log buttons match
 * Config again. Switching the network region also clears the access token and closes the web
 * socket held by MainActivity before the flag changes. This screen is reached from MyPenFragment
 * only while the debug menu flag set on the About screen is on.
 */
package com.obradex.talkingpen.ui.MyPen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.Config;
import com.obradex.talkingpen.JWebSocketClientService;
import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.ui.dialog.LoadingDialog;
import com.obradex.talkingpen.util.MyConfig;

public class DebugFragment extends Fragment implements View.OnClickListener {

    private ImageView check_bluetooth_btn;
    private ImageView check_debug_btn;
    private ImageView check_emulator_btn;
    private ImageView use_chinese_network;
    /**
     * Shown only while log writing is on; updateUI hides both otherwise.
     */
    private View show_log;
    private View send_log;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug, root, false);

        view.findViewById(R.id.back_btn).setOnClickListener(this);
        show_log = view.findViewById(R.id.show_log);
        send_log =  view.findViewById(R.id.send_log);

        check_emulator_btn = view.findViewById(R.id.check_emulator_btn);
        use_chinese_network = view.findViewById(R.id.check_use_chinese_network_btn);
        check_debug_btn = view.findViewById(R.id.check_debug_btn);
        check_bluetooth_btn = view.findViewById(R.id.check_bluetooth_btn);

        check_emulator_btn.setOnClickListener(this);
        use_chinese_network.setOnClickListener(this);
        check_debug_btn.setOnClickListener(this);
        check_bluetooth_btn.setOnClickListener(this);
        show_log.setOnClickListener(this);
        send_log.setOnClickListener(this);

        // Syncs the icons with Config before the view is returned.
        updateUI();

        return view;
    }

    /**
     * Reads all four Config flags each time, so calling it after any single change also refreshes
     * the others.
     */
    private void updateUI() {
        if (Config.getInstance().isChineseNetWork()) {
            use_chinese_network.setImageResource(R.mipmap.btn_checked);
        } else {
            use_chinese_network.setImageResource(R.mipmap.btn_check);
        }

        if (Config.getInstance().isEmulatorOnline()) {
            check_emulator_btn.setImageResource(R.mipmap.btn_checked);
        } else {
            check_emulator_btn.setImageResource(R.mipmap.btn_check);
        }

        if (Config.getInstance().isWriteLog()) {
            check_debug_btn.setImageResource(R.mipmap.btn_checked);
            show_log.setVisibility(View.VISIBLE);
            send_log.setVisibility(View.VISIBLE);
        } else {
            check_debug_btn.setImageResource(R.mipmap.btn_check);
            show_log.setVisibility(View.GONE);
            send_log.setVisibility(View.GONE);
        }

        if (Config.getInstance().isVideoOn()) {
            check_bluetooth_btn.setImageResource(R.mipmap.btn_checked);
        } else {
            check_bluetooth_btn.setImageResource(R.mipmap.btn_check);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                Navigation.findNavController(v).popBackStack();
                break;
            case R.id.show_log:
                Navigation.findNavController(v).navigate(R.id.navigation_log, null, MyConfig.options);
                break;
            case R.id.send_log:
                // The loading dialog is shown separately from the upload call, which gets no
                // callback here, so the dialog does not reflect whether the upload worked.
                LoadingDialog dialog = new LoadingDialog(getActivity());
                dialog.setInfo(R.string.uploading, 1500);
                dialog.show();

                JYPenHttpApi.getInstance().sendLogToService();
                break;
            case R.id.check_use_chinese_network_btn:
                // Drops the stored access token before the region flag changes, so no token from
                // the previous setting is reused.
                JYPenHttpApi.getInstance().getAccessTokenManager().clearToken();
                // The socket is closed too; signing in again opens it at the other address.
                if (getActivity() instanceof MainActivity) {
                    JWebSocketClientService service = ((MainActivity) getActivity()).getJWebSClientService();
                    if (service != null) {
                        service.close();
                    }
                }
                if (Config.getInstance().isChineseNetWork()) {
                    Config.getInstance().setNetwork(getActivity(), false);
                } else {
                    Config.getInstance().setNetwork(getActivity(), true);
                }

                updateUI();
                break;
            case R.id.check_emulator_btn:
                if (Config.getInstance().isEmulatorOnline()) {
                    Config.getInstance().setEmulatorOnline(getActivity(), false);
                } else {
                    Config.getInstance().setEmulatorOnline(getActivity(), true);
                }

                updateUI();
                break;
            case R.id.check_debug_btn:
                if (Config.getInstance().isWriteLog()) {
                    Config.getInstance().setWriteLog(getActivity(), false);
                } else {
                    Config.getInstance().setWriteLog(getActivity(), true);
                }

                updateUI();
                break;
            case R.id.check_bluetooth_btn:
                // This row drives isVideoOn, which MyPenFragment reads in onResume to show or hide
                // its bluetooth entry.
                Config.getInstance().setVideoOn(getActivity(), !Config.getInstance().isVideoOn());
                updateUI();
                break;
        }
    }
}
