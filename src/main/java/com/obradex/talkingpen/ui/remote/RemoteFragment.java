/*
 * Provides the remote-control screen for the selected pen. Each button becomes a SocketPacket
 * string sent through MainActivity's WebSocket service, and EventBus messages update the play and
 * child-lock icons. isPlaying is seeded from cached or fetched MediaInfo, flipped at once on taps,
 * and corrected by pause, resume and mediaPlay events from the selected device. The lock icon
 * follows the lock flag of the last cached device event. A sync request for power, lock and sd is
 * pushed when the view is built and again on resume while the socket is connected.
 */
package com.obradex.talkingpen.ui.remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.JWebSocketClientService;
import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.MediaInfo;
import com.obradex.talkingpen.obj.MsgEvent;
import com.obradex.talkingpen.obj.SocketPacket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteFragment extends Fragment implements View.OnClickListener {
    private View root;
    private ImageView play_btn;
    private ImageView child_lock_btn;
    private ImageView record_play_btn;
    /**
     * Play state shown on the play button.
     */
    private boolean isPlaying = false;
    private boolean isRecordPlaying = false;
    private boolean isLock = false;
    /**
     * MediaInfo taken from JYPenApi's cache, or from the HTTP fetch, which stores it back into
     * that cache.
     */
    private MediaInfo info = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_remote, container, false);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        play_btn = root.findViewById(R.id.remote_play_btn);
        child_lock_btn = root.findViewById(R.id.child_lock_btn);
        child_lock_btn.setOnClickListener(this);
        record_play_btn = root.findViewById(R.id.remote_recorder_play_btn);
        root.findViewById(R.id.remote_play_btn).setOnClickListener(this);
        root.findViewById(R.id.remote_vol_add_btn).setOnClickListener(this);
        root.findViewById(R.id.remote_vol_sub_btn).setOnClickListener(this);
        root.findViewById(R.id.remote_prev_btn).setOnClickListener(this);
        root.findViewById(R.id.remote_next_btn).setOnClickListener(this);
        root.findViewById(R.id.shutdown_btn).setOnClickListener(this);
        root.findViewById(R.id.follow_me_btn).setOnClickListener(this);
        root.findViewById(R.id.remote_recorder_start_btn).setOnClickListener(this);
        root.findViewById(R.id.remote_recorder_play_btn).setOnClickListener(this);
        root.findViewById(R.id.remote_recorder_stop_btn).setOnClickListener(this);
        // This request is sent before the socket state is known; pushEvent drops it if no device
        // is selected or no service exists.
        pushEvent(SocketPacket.getSyncInfoEvent(new String[]{"power", "lock", "sd"}));
        // Uses cached media info if present; otherwise it is fetched and cached. Either way the
        // button icon shows the state.
        info = JYPenApi.getInstance().getMediaInfo();
        if (info == null) {
            JYPenHttpApi.getInstance().getMediaInfo(new DirectApCallBack() {
                @Override
                public void onSuccess(Object entity) {
                    if (entity instanceof MediaInfo) {
                        info = (MediaInfo) entity;
                        JYPenApi.getInstance().setMediaInfo(info);
                        isPlaying = info.isPlaying();
                        updatePlayStatus();
                    }
                }
            });
        } else {
            isPlaying = info.isPlaying();
            updatePlayStatus();
        }
        return root;
    }

    /**
     * While playing, the button shows the pause icon; otherwise it shows the play icon.
     */
    private void updatePlayStatus() {
        if (isPlaying) {
            play_btn.setImageResource(R.drawable.btn_pause);
        } else {
            play_btn.setImageResource(R.drawable.btn_play);
        }
    }


    /**
     * Does nothing until a device event is cached. Otherwise isLock is replaced with the payload's
     * lock flag, so the icon shows the state last reported by the device.
     */
    private void updateIcon() {
        if (JYPenApi.getInstance().getDeviceEvent() == null) {
            return;
        }
        isLock = JYPenApi.getInstance().getDeviceEvent().getPayload().isLock();
        if (isLock) {
            child_lock_btn.setImageResource(R.mipmap.remote_child_locked);
        } else {
            child_lock_btn.setImageResource(R.mipmap.remote_child_lock);
        }
    }

    /**
     * Sends only when a device is selected (id not 0), the host is MainActivity and its service
     * exists; otherwise the command is dropped without notice.
     */
    private void pushEvent(String s) {
        if (JYPenApi.getInstance().getCurrentDeviceId() == 0) {
            return;
        }
        if (getActivity() instanceof MainActivity) {
            JWebSocketClientService jWebSClientService = ((MainActivity) getActivity()).getJWebSClientService();
            if (jWebSClientService != null) {
                jWebSClientService.send(s);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // The resync is skipped when the service is missing or not connected, unlike the
            // request made in onCreateView.
            if (mainActivity.jWebSClientService != null && mainActivity.jWebSClientService.isConnect()) {
                pushEvent(SocketPacket.getSyncInfoEvent(new String[]{"sd", "lock", "power"}));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                Navigation.findNavController(view).popBackStack();
                break;
            case R.id.remote_vol_add_btn:
                pushEvent(SocketPacket.getVolumeEvent("up"));
                break;
            case R.id.remote_vol_sub_btn:
                pushEvent(SocketPacket.getVolumeEvent("down"));
                break;
            case R.id.remote_play_btn:
                // The state flips without waiting for the device; a later pause, resume or
                // mediaPlay event from the device overwrites it.
                if (isPlaying) {
                    pushEvent(SocketPacket.getMediaEvent("pause"));
                    isPlaying = false;
                } else {
                    isPlaying = true;
                    pushEvent(SocketPacket.getMediaEvent("play"));
                }
                updatePlayStatus();
                break;
            case R.id.remote_prev_btn:
                pushEvent(SocketPacket.getMediaEvent("prev"));
                break;
            case R.id.remote_next_btn:
                pushEvent(SocketPacket.getMediaEvent("next"));
                break;
            case R.id.remote_recorder_start_btn:
                pushEvent(SocketPacket.getRecordEvent("startRec"));
                break;
            case R.id.remote_recorder_play_btn:
                pushEvent(SocketPacket.getRecordEvent("play"));
                break;
            case R.id.remote_recorder_stop_btn:
                pushEvent(SocketPacket.getRecordEvent("stop"));
                break;
            case R.id.child_lock_btn:
                // For example, with isLock false a tap sends getLockEvent(1). updateIcon then sets
                // isLock and the icon from the cached device event, and if none is cached, isLock
                // keeps the toggled value but the icon stays as it was.
                isLock = !isLock;
                pushEvent(SocketPacket.getLockEvent(isLock ? 1 : 0));
                updateIcon();
                break;
            case R.id.shutdown_btn:
                pushEvent(SocketPacket.getShutdownEvent());
                break;
            case R.id.follow_me_btn:
                pushEvent(SocketPacket.getRecordEvent("follow"));
                break;
        }
    }


    //接收到分线程发过来的消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent event) {
        // ThreadMode.MAIN delivers events on the main thread, so views are updated here directly;
        // a null event or event name is ignored.
        if (event == null) {
            return;
        }
        if (event.getEvent() == null) {
            return;
        }
        switch (event.getEvent()) {
            case "pause":
                // Play-state events count only when their device id matches the currently selected
                // device.
                if (event.getDeviceId() == JYPenApi.getInstance().getCurrentDeviceId()) {
                    isPlaying = false;
                    updatePlayStatus();
                }
                break;
            case "mediaPlay":
            case "resume":
                if (event.getDeviceId() == JYPenApi.getInstance().getCurrentDeviceId()) {
                    isPlaying = true;
                    updatePlayStatus();
                }
                break;
            case "disconnected":
                // A disconnect closes this screen without checking the event's device id.
                Navigation.findNavController(root).popBackStack();
                break;
            case "flushedDeviceInfo":
                if (event.getDeviceId() == JYPenApi.getInstance().getCurrentDeviceId()) {
                    updateIcon();
                }
                break;
        }
    }
}
