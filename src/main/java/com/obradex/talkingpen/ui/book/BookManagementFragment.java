/*
 * Hosts a nested navigation graph that switches between the book and video file lists, with back,
 * download and book-sync buttons. onCreateView posts a runnable that finds the nested
 * NavController and starts the graph at the book list. It also links the bottom navigation and the
 * action bar, and hides the header controls on every other destination. The sync button sends a
 * flush-directory packet over the activity's websocket service and shows a loading dialog. A
 * "flushedDirectory" EventBus event replaces the dialog text with a success message, and a
 * 10-second check replaces it with a timeout message. EventBus registration lasts from onCreate to
 * onDestroy.
 */
package com.obradex.talkingpen.ui.book;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.JWebSocketClientService;
import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.MsgEvent;
import com.obradex.talkingpen.obj.SocketPacket;
import com.obradex.talkingpen.ui.dialog.LoadingDialog;
import com.obradex.talkingpen.util.MyConfig;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookManagementFragment extends Fragment implements View.OnClickListener {

    private View root;
    private BottomNavigationView navView;
    private NavController navController;
    private LoadingDialog dialog;
    private View back_btn;
    private View download_btn;
    private View my_account_title;
    private View sync_btn;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_book_management, container, false);
        my_account_title = root.findViewById(R.id.my_account_title);
        back_btn = root.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        download_btn = root.findViewById(R.id.download_btn);
        download_btn.setOnClickListener(this);
        sync_btn = root.findViewById(R.id.sync_btn);
        sync_btn.setOnClickListener(this);
        // Posting defers the navigation setup until after this view is returned and attached, so
        // the nav host can be found from the activity.
        handler.post(runnable);
        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so sync results are received for the
        // fragment's whole life.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Bound to the looper of the thread that creates the fragment; both the setup and the sync
     * timeout run on it.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(getActivity() instanceof MainActivity) {
                final MainActivity activity = (MainActivity)getActivity();
                navView = root.findViewById(R.id.nav_book_view);
                navController = Navigation.findNavController(activity, R.id.nav_book_fragment);

                NavGraph navGraph = navController.getNavInflater().inflate(R.navigation.mobile_navigation);
                // The graph always starts at the book file list, whatever start it declares.
                navGraph.setStartDestination(R.id.navigation_book_file);
                navController.setGraph(navGraph);

                // Passing each menu ID as a set of Ids because each
                // menu should be considered as top level destinations.
                AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                        R.id.navigation_book_file, R.id.navigation_video_file)
                        .build();
                NavigationUI.setupActionBarWithNavController(activity, navController, appBarConfiguration);
                NavigationUI.setupWithNavController(navView, navController);
                navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
                    @Override
                    public void onDestinationChanged(@NonNull NavController controller, @NonNull NavDestination destination, @Nullable Bundle arguments) {
                        // The header controls are shown only on the two top-level lists; on the
                        // video list the sync button is INVISIBLE, so it keeps its space in the
                        // layout.
                        if(destination.getId() != R.id.navigation_book_file && destination.getId() != R.id.navigation_video_file) {
                            navView.setVisibility(View.GONE);
                            download_btn.setVisibility(View.GONE);
                            my_account_title.setVisibility(View.GONE);
                            back_btn.setVisibility(View.GONE);
                        } else {
                            navView.setVisibility(View.VISIBLE);
                            download_btn.setVisibility(View.VISIBLE);
                            my_account_title.setVisibility(View.VISIBLE);
                            back_btn.setVisibility(View.VISIBLE);
                            if(destination.getId() == R.id.navigation_book_file) {
                                sync_btn.setVisibility(View.VISIBLE);
                            } else {
                                sync_btn.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Resolves the controller from the view's own hierarchy and goes back one
                // destination.
                NavController controller = Navigation.findNavController(v);
                controller.popBackStack();
                break;
            case R.id.download_btn:
                // On the book tab, opening download management needs the device online; on the
                // video tab, local download management opens without that check.
                if(navView.getSelectedItemId() == R.id.navigation_book_file) {
                    if(JYPenApi.getInstance().isDeviceOnline()) {
                        navController.navigate(R.id.navigation_download_management, null, MyConfig.options);
                    } else {
                        Toast.makeText(getContext(), R.string.device_offline, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    navController.navigate(R.id.navigation_local_download_management, null, MyConfig.options);
                }
                break;
            case R.id.sync_btn:
                pushEvent(SocketPacket.getFlushDirectoryEvent("EBOOK"));
                // Removing the pending check first means repeated taps restart the 10-second timer
                // instead of queueing two checks.
                showDialog(R.string.sync, 11000);
                handler.removeCallbacks(timeRun);
                handler.postDelayed(timeRun, 10000);
                break;
             default:
        }
    }

    private Runnable timeRun = new Runnable() {
        @Override
        public void run() {
            // The timeout text is shown only if the dialog is still up, that is, if no success
            // event came first.
            if(dialog != null && dialog.isShowing()) {
                showDialog(R.string.sync_timeout, 2000);
            }
        }
    };

    private void showDialog(@StringRes int id, int time) {
        // A dialog that is still showing is reused, so the text changes in place; a new dialog is
        // made only when none is visible.
        if(dialog == null || !dialog.isShowing()) {
            dialog = new LoadingDialog(getActivity());
        }
        dialog.setInfo(id, time);
        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent event) {
        if (event != null && event.getEvent() != null) {
            switch (event.getEvent()) {
                case "flushedDirectory":
                    // Success cancels the pending timeout check and updates the dialog only if it
                    // is still showing.
                    handler.removeCallbacks(timeRun);
                    if(dialog != null && dialog.isShowing()) {
                        showDialog(R.string.success, 2000);
                    }
                    break;
                default:
            }
        }
    }

    private void pushEvent(String event) {
        // With device id 0 nothing is sent, but the caller still shows the dialog, which then ends
        // in the timeout message.
        if(JYPenApi.getInstance().getCurrentDeviceId() == 0) {
            return;
        }
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            JWebSocketClientService socketService = activity.getJWebSClientService();
            // With no socket service, nothing is sent and only the timeout check can end the
            // dialog.
            if (socketService != null) {
                socketService.send(event);
            }
        }
    }
}
