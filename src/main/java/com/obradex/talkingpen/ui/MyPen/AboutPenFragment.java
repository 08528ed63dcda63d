/*
 * Shows details of the bound pen: firmware version, storage capacity and free space, and battery
 * level, and offers removing the device and opening a firmware update. onCreateView starts two
 * HTTP requests, deviceVersion and deviceSd, whose callbacks fill the firmware and storage views.
 * It also draws at once from the device event and device info cached in JYPenApi. Callbacks check
 * getActivity() first because replies may come after the fragment is detached. The firmware click
 * depends on version having been stored by the deviceVersion callback.
 */
package com.obradex.talkingpen.ui.MyPen;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.http.BaseResponse;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.http.UserInfo;
import com.obradex.talkingpen.obj.DeviceUsed;
import com.obradex.talkingpen.obj.DeviceVersion;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.MsgEvent;
import com.obradex.talkingpen.util.MyConfig;
import com.obradex.talkingpen.util.MyUtil;

public class AboutPenFragment extends Fragment implements View.OnClickListener {
    private View root;
    private TextView available;
    private TextView capacity;
    private TextView talking_pen;
    private TextView firmware;
    private TextView pen_name;

    /**
     * Stays null until deviceVersion returns errNo 0; while null, tapping the firmware title only
     * shows the no-new-version toast.
     */
    private DeviceVersion version = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        this.root = inflater.inflate(R.layout.fragment_about_pen, root, false);

        this.root.findViewById(R.id.back_btn).setOnClickListener(this);
        this.root.findViewById(R.id.remove_device).setOnClickListener(this);
        this.root.findViewById(R.id.firmware_title).setOnClickListener(this);

        available = this.root.findViewById(R.id.available);
        capacity = this.root.findViewById(R.id.capacity);
        firmware = this.root.findViewById(R.id.firmware);
        pen_name = this.root.findViewById(R.id.talking_pen_name);
        talking_pen = this.root.findViewById(R.id.talking_pen);

        JYPenHttpApi.getInstance().deviceVersion(new DirectApCallBack() {
            @Override
            public void onSuccess(Object object) {
                if (getActivity() == null) {
                    return;
                }

                if (object instanceof DeviceVersion) {
                    DeviceVersion v = (DeviceVersion) object;
                    if (v.getErrNo() == 0) {
                        version = v;

                        Drawable leftDrawable = null;
                        // The red dot appears whenever the available and installed versions
                        // differ, in either direction, while navigation below needs the installed
                        // one to be strictly lower.
                        if (version.getVersion() != version.getUseVersion()) {
                            leftDrawable = getActivity().getResources().getDrawable(R.mipmap.icon_dot);
                            leftDrawable.setBounds(0, 0, 30, 30);
                        }
                        Drawable rightDrawable = getActivity().getResources().getDrawable(R.mipmap.artist_arrow);
                        rightDrawable.setBounds(0, 0, 40, 56);

                        firmware.setCompoundDrawables(leftDrawable, null, rightDrawable, null);
                        firmware.setText(version.getUseVersionAlias());
                    }
                }
            }
        });

        JYPenHttpApi.getInstance().deviceSd(new DirectApCallBack() {
            @Override
            public void onSuccess(Object object) {
                if (getActivity() == null) {
                    return;
                }

                if (object instanceof DeviceUsed) {
                    DeviceUsed used = (DeviceUsed) object;

                    if (used.getErrNo() == 0) {
                        // Sizes from the reply are multiplied by 1024 before formatting; total
                        // 2048 becomes 2097152. Free space is total minus used, and with used 512
                        // it is 1572864.
                        long total = 0;
                        if (used.getTotal() != 0) {
                            total = used.getTotal() * 1024L;
                        }
                        long use = 0;
                        if (used.getUsed() != 0) {
                            use = used.getUsed() * 1024L;
                        }

                        capacity.setText(MyUtil.getSizeString(total));
                        available.setText(MyUtil.getSizeString(total - use));
                    }
                }
            }
        });

        // Uses the last device event cached in JYPenApi, only when it is a flushedDeviceInfo event
        // carrying usage. It writes the same two storage views as the deviceSd callback, so
        // whichever runs last decides what is shown.
        MsgEvent msgEvent = JYPenApi.getInstance().getDeviceEvent();
        if (msgEvent != null && getActivity() != null) {
            if ("flushedDeviceInfo".equals(msgEvent.getEvent()) &&
                msgEvent.getPayload() != null &&
                msgEvent.getPayload().getUsed() != null) {

                MsgEvent.Used used = msgEvent.getPayload().getUsed();

                long total = 0;
                if (used.getTotal() != 0) {
                    total = used.getTotal() * 1024L;
                }
                long use = 0;
                if (used.getUsed() != 0) {
                    use = used.getUsed() * 1024L;
                }

                capacity.setText(MyUtil.getSizeString(total));
                available.setText(MyUtil.getSizeString(total - use));

                showPower(msgEvent.getPayload().getPower());
            }
        }

        // Runs after the event's power, so when both are cached the device info's battery value is
        // the one left on screen.
        if (JYPenApi.getInstance().getDeviceInfo() != null && getActivity() != null) {
            showPower(JYPenApi.getInstance().getDeviceInfo().getPower());
        }

        return this.root;
    }

    /**
     * Writes the value followed by a percent sign and picks an icon by range: up to 15, 16–25,
     * 26–50, 51–75, and above 75. A value of 20 shows "20%" with icon_battery2_1; 80 shows
     * icon_battery2_4.
     */
    private void showPower(int value) {
        if (getActivity() == null) {
            return;
        }

        String text = String.format("%s%%", value);
        talking_pen.setText(text);

        Drawable rightDrawable = null;
        if (value <= 15) {
            rightDrawable = getActivity().getResources().getDrawable(R.mipmap.icon_battery2_0);
        } else if (value <= 25) {
            rightDrawable = getActivity().getResources().getDrawable(R.mipmap.icon_battery2_1);
        } else if (value <= 50) {
            rightDrawable = getActivity().getResources().getDrawable(R.mipmap.icon_battery2_2);
        } else if (value <= 75) {
            rightDrawable = getActivity().getResources().getDrawable(R.mipmap.icon_battery2_3);
        } else {
            rightDrawable = getActivity().getResources().getDrawable(R.mipmap.icon_battery2_4);
        }

        rightDrawable.setBounds(0, 0, 91, 39);
        talking_pen.setCompoundDrawables(null, null, rightDrawable, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                Navigation.findNavController(v).popBackStack();
                break;
            case R.id.remove_device:
                if (JYPenApi.getInstance().hasDeviceBinding()) {
                    // On errNo 0 the cached device info and event are cleared and user info is
                    // replaced with an empty UserInfo before leaving the screen.
                    JYPenHttpApi.getInstance().deleteUserDevice(new DirectApCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            if (getActivity() == null) {
                                return;
                            }

                            if (object instanceof BaseResponse && ((BaseResponse) object).getErrNo() == 0) {
                                Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();

                                JYPenApi.getInstance().setDeviceInfo(null);
                                JYPenApi.getInstance().setUserInfo(new UserInfo());
                                JYPenApi.getInstance().setDeviceEvent(null);

                                Navigation.findNavController(root).popBackStack();
                            } else {
                                // A server error message is shown when present; otherwise,
                                // including a reply that isn't a BaseResponse, a generic failure
                                // toast appears.
                                if (object instanceof BaseResponse && !TextUtils.isEmpty(((BaseResponse)object).getErrMsg())) {
                                    Toast.makeText(getActivity(), ((BaseResponse)object).getErrMsg(), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                } else {
                    Toast.makeText(v.getContext(), R.string.no_binding_device, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.firmware_title:
                // Uses the numeric versions for the check but passes the display aliases. With
                // useVersion 3 and version 5 it opens the update screen with "ver" and "use" set.
                if (version != null && version.getUseVersion() < version.getVersion()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ver", version.getVersionAlias());
                    bundle.putString("use", version.getUseVersionAlias());
                    Navigation.findNavController(v).navigate(R.id.navigation_talking_pen_update, bundle, MyConfig.options);
                } else {
                    Toast.makeText(v.getContext(), R.string.no_new_version, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
