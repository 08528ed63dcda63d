/*
 * Hosts the app's bottom-navigation screens and wires several background pieces to them. On create
 * it starts the download, HTTP and Bluetooth singletons, then starts a loader thread that copies
 * finished downloads into a book folder and reloads them into a VideoPenPacket. It also binds the
 * web-socket service and registers a receive listener with JYPenApi. Download callbacks become
 * DownloadPack events on EventBus, and each finished download starts another book search. A code
 * from the pen opens TalkingActivity with the loaded packet unless the pen page is already flagged
 * open, and volume keys are sent over the socket.
 */
package com.obradex.talkingpen;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavInflater;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import cn.finalteam.toolsfinal.StorageUtils;
import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.ble.baseble.ViseBluetooth;
import com.obradex.talkingpen.http.JWebSocketClient;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.http.downloader.DownloaderManager;
import com.obradex.talkingpen.http.downloader.FileDownloaderCallback;
import com.obradex.talkingpen.http.downloader.FileDownloaderModel;
import com.obradex.talkingpen.msg.DownloadPack;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.SocketPacket;
import com.obradex.talkingpen.talking.activity.TalkingActivity;
import com.obradex.talkingpen.ui.dialog.InfoDialog;
import com.obradex.talkingpen.util.DemoUtils;
import com.obradex.talkingpen.util.LogUtil;
import com.obradex.talkingpen.util.MyUtil;
import com.obradex.talkingpen.videopen.VideoPenPacket;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.liulishuo.filedownloader.BaseDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code matched in onActivityResult when the system location-source settings screen
     * returns.
     */
    public static final int REQUEST_CODE_LOCATION_SETTINGS = 1;
    /**
     * Request code matched in onActivityResult when the manage-write-settings screen returns.
     */
    public static final int REQUEST_CODE_WRITE_SETTINGS = 3;
    /**
     * Request code passed along with the fine-location permission request.
     */
    public static final int LOCATION_REQUEST_CODE = 5;
    private static String TAG = "MainActivity";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; binding is asynchronous, so
     * it stays null for a while after onCreate and the uses below check it first.
     */
    public JWebSocketClientService jWebSClientService;
    private NavController navController;
    private JWebSocketClientService.JWebSocketClientBinder binder;
    private CallbackManager callbackManager;
    private JWebSocketClient client;
    /**
     * Created in init before the first searchBook, because LoaderThread calls readAll and
     * getCodeMap on it.
     */
    private VideoPenPacket mPacket;
    /**
     * Loaded from stored config in init, then read and possibly replaced by LoaderThread while it
     * holds mLock.
     */
    private int mBookCode;
    /**
     * Built when the activity is constructed on the main thread, so posted runnables run on the
     * main looper.
     */
    private Handler handler = new Handler();
    /**
     * Polls once a second until DownloaderManager reports ready, then installs the global
     * callback; if it turns ready at 2.5 s, the checks at 1 s and 2 s repost and the one at 3 s
     * installs it.
     */
    private Runnable waitDownloaderRun = new Runnable() {
        @Override
        public void run() {
            if (DownloaderManager.getInstance().isReady()) {
                DownloaderManager.getInstance().setGlobalDownloadCallback(callback);
            } else {
                handler.postDelayed(waitDownloaderRun, 1000);
            }
        }
    };
    /**
     * Turns each download event into a DownloadPack on the default EventBus, tagged by state: 0
     * start, 1 progress, 2 wait, 3 stop, 4 finish.
     */
    private FileDownloaderCallback callback = new FileDownloaderCallback() {
        @Override
        public void onProgress(BaseDownloadTask task, int downloadId, long soFarBytes, long totalBytes, long speed, int progress) {
            super.onProgress(task, downloadId, soFarBytes, totalBytes, speed, progress);
            // Progress is the only pack that also carries the transfer speed.
            final DownloadPack downloadPack = new DownloadPack(1);
            downloadPack.setTask(task);
            downloadPack.setDownloadId(downloadId);
            downloadPack.setProgress(progress);
            downloadPack.setSoFarBytes(soFarBytes);
            downloadPack.setSpeed(speed);
            downloadPack.setTotalBytes(totalBytes);
            EventBus.getDefault().post(downloadPack);
        }

        @Override
        public void onStart(BaseDownloadTask task, int downloadId, long soFarBytes, long totalBytes, int progress) {
            super.onStart(task, downloadId, soFarBytes, totalBytes, progress);
            final DownloadPack downloadPack = new DownloadPack(0);
            downloadPack.setTask(task);
            downloadPack.setDownloadId(downloadId);
            downloadPack.setProgress(progress);
            downloadPack.setSoFarBytes(soFarBytes);
            downloadPack.setTotalBytes(totalBytes);
            EventBus.getDefault().post(downloadPack);
        }

        @Override
        public void onFinish(BaseDownloadTask task, int downloadId, String path) {
            super.onFinish(task, downloadId, path);
            // A finished pack carries the saved file path and no byte counts.
            final DownloadPack downloadPack = new DownloadPack(4);
            downloadPack.setTask(task);
            downloadPack.setDownloadId(downloadId);
            downloadPack.setPath(path);
            EventBus.getDefault().post(downloadPack);
            // Rescans so the new file is copied into the book folder and loaded; a scan already
            // running just queues one more pass.
            searchBook();
        }

        @Override
        public void onWait(BaseDownloadTask task, int downloadId) {
            super.onWait(task, downloadId);
            // A waiting pack carries only the task and its id.
            final DownloadPack downloadPack = new DownloadPack(2);
            downloadPack.setTask(task);
            downloadPack.setDownloadId(downloadId);
            EventBus.getDefault().post(downloadPack);
        }

        @Override
        public void onStop(BaseDownloadTask task, int downloadId, long soFarBytes, long totalBytes, int progress) {
            super.onStop(task, downloadId, soFarBytes, totalBytes, progress);
            // A stopped pack carries the same fields as a started one, so subscribers can show
            // where the transfer halted.
            final DownloadPack downloadPack = new DownloadPack(3);
            downloadPack.setTask(task);
            downloadPack.setDownloadId(downloadId);
            downloadPack.setProgress(progress);
            downloadPack.setSoFarBytes(soFarBytes);
            downloadPack.setTotalBytes(totalBytes);
            EventBus.getDefault().post(downloadPack);
        }
    };

    @Override
    protected void onDestroy() {
        // Removing receiveListener below keeps JYPenApi from calling handleCode on this finished
        // activity.
        super.onDestroy();
        DownloaderManager.getInstance().onDestroy();
        // Closes the socket before unbinding, since the bound service may outlive this activity's
        // binding.
        unbindService();
        DownloaderManager.getInstance().onDestroy();
        JYPenApi.getInstance().removeOnReceiveListener(receiveListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init runs after DownloaderManager.onCreate, so the loader thread it starts can query the
        // manager's task list.
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        DownloaderManager.getInstance().onCreate();
        JYPenHttpApi.getInstance().init(this.getApplicationContext());
        ViseBluetooth.getInstance().init(getApplicationContext());
        init();

        // Must come before the fragment lookup, since the nav host fragment is created from this
        // layout.
        setContentView(R.layout.activity_main);
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if (navHostFragment != null) {
            NavInflater inflater = navHostFragment.getNavController().getNavInflater();
            NavGraph graph = inflater.inflate(R.navigation.mobile_navigation);
            // Home is set as the start destination before setGraph; login or token screens are
            // pushed on top of it below.
            graph.setStartDestination(R.id.navigation_home);
            navHostFragment.getNavController().setGraph(graph);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.hide();
        }

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.


        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Home and my-pen are top-level destinations, so no Up arrow is shown on either.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_my_pen)
                .build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            accessToken.isExpired();
        }

        // Three outcomes: an invalid refresh token hides the bar and opens login selection; a
        // valid one without stored token info opens the fresh-token screen; otherwise home stays.
        if (!JYPenHttpApi.getInstance().isFreshTokenValid()) {
            navView.setVisibility(View.GONE);
            navController.navigate(R.id.navigation_login_select, null);
        } else {
            if (JYPenApi.getInstance().getFreshTokenInfo() == null) {
                navController.navigate(R.id.navigation_fresh_token, null);
            }
        }

        navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(@NonNull NavController navController, @NonNull NavDestination navDestination, @Nullable Bundle bundle) {
                // The bottom bar is visible only on the two top-level destinations and hidden on
                // every other screen.
                if (navDestination.getId() == R.id.navigation_my_pen || navDestination.getId() == R.id.navigation_home) {
                    navView.setVisibility(View.VISIBLE);
                } else {
                    navView.setVisibility(View.GONE);
                }
            }
        });

        // The service arrives later in onServiceConnected, which also connects the socket if
        // onResume found it unbound.
        bindService();
        // Starts polling for the downloader; until ready, no download events reach EventBus.
        handler.postDelayed(waitDownloaderRun, 1000);
        JYPenApi.getInstance().addOnReceiveListener(receiveListener);

        handler.postDelayed(newRun, 5000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; the setting itself is checked again, because the user may return
        // without changing anything.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            if (DemoUtils.isLocationEnabled(this)) {
                onLocationSettingEnabled();
            }
        } else if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Settings.System.canWrite exists only from API 23, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this)) {
                    onGotWriteSettingsPermission();
                }
            }
        }
    }

    private void onGotLocationPermission() {
        if (DemoUtils.isLocationEnabled(MainActivity.this)) {
            onLocationSettingEnabled();
        } else {
            showReqPermission();
        }
    }

    private void onLocationSettingEnabled() {
        // The write-settings step applies only when the SDK is 23 and the release string is
        // exactly "6.0"; for example SDK 23 with release "6.0.1" goes straight on.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && "6.0".equals(Build.VERSION.RELEASE)) {
            if (!Settings.System.canWrite(this)) {
                requestWriteSettingsPermission();
            } else {
                onGotWriteSettingsPermission();
            }
        } else {
            onGotWriteSettingsPermission();
        }
    }

    private void onGotWriteSettingsPermission() {
    }

    /**
     * Shows an explanation dialog; confirming opens the write-settings screen for this package,
     * whose result comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission() {
        final InfoDialog dialog = new InfoDialog(this);
        dialog.setTitle(R.string.enable_write_setting_title);
        dialog.setInfo(R.string.enable_write_setting_info);
        dialog.setInfoGravity(Gravity.LEFT | Gravity.START);
        dialog.setConfirmText(getString(R.string.goto_open_location));
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                // The same version and permission test runs again at confirm time, so the screen
                // opens only if writing is still not allowed.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && "6.0".equals(Build.VERSION.RELEASE)) {
                    if (!Settings.System.canWrite(MainActivity.this)) {
                        // If no activity handles the intent, the exception is caught and the
                        // dialog just closes.
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * 0 until the user first confirms the location dialog; then the time of that confirm in
     * milliseconds.
     */
    private long preRequestFineLocationTime = 0;

    private void requestFineLocationPermission() {
        // A repeat call within 300 ms of the last confirm skips the dialog: confirming at 10000
        // and calling at 10250 gives 250 ≤ 300, so settings open; calling at 10400 shows the
        // dialog again.
        if (preRequestFineLocationTime != 0 && System.currentTimeMillis() - preRequestFineLocationTime <= 300) {
            enterSetting();
            return;
        }
        final InfoDialog dialog = new InfoDialog(this);
        dialog.setTitle(R.string.enable_location_title);
        dialog.setInfo(R.string.enable_location_info);
        dialog.setInfoGravity(Gravity.LEFT | Gravity.START);
        dialog.setConfirmText(getString(R.string.goto_open_location));
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                // Stamped before the request so a quick follow-up call sees the new time.
                preRequestFineLocationTime = System.currentTimeMillis();

                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            }
        });
        dialog.show();
    }

    /**
     * Dialog for when location is off; confirming opens the system location settings.
     */
    private void showReqPermission() {
        final InfoDialog dialog = new InfoDialog(this);
        dialog.setTitle(R.string.open_location_title);
        dialog.setInfo(R.string.open_location_info);
        dialog.setInfoGravity(Gravity.LEFT | Gravity.START);
        dialog.setConfirmText(getString(R.string.goto_open_location));
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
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
        Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Returns to onActivityResult, which checks location again before continuing.
        startActivityForResult(enableLocationIntent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    /**
     * Picks a permission screen by the lowercased Build.BRAND: a few known brands get their own
     * screens, any other brand gets the standard app-details page.
     */
    private void enterSetting() {
        Log.e("tag", "enterSetting");
        String BRAND = android.os.Build.BRAND;
        if (TextUtils.equals(BRAND.toLowerCase(), "redmi") || TextUtils.equals(BRAND.toLowerCase(), "xiaomi")) {
            gotoMiuiPermission();
        } else if (TextUtils.equals(BRAND.toLowerCase(), "meizu")) {
            gotoMeizuPermission();
        } else if (TextUtils.equals(BRAND.toLowerCase(), "huawei") || TextUtils.equals(BRAND.toLowerCase(), "honor")) {
            // This branch opens the same app-details page as the default.
            gotoHuaweiPermission();
        } else {
            startActivity(getAppDetailSettingIntent());
        }
    }

    /**
     * Tries two vendor activity names in turn; if both launches throw, for example because the
     * activity is missing, it falls back to the app-details page.
     */
    private void gotoMiuiPermission() {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent.putExtra("extra_pkgname", getPackageName());
                startActivity(intent);
            } catch (Exception e2) {
                startActivity(getAppDetailSettingIntent());
            }
        }
    }

    /**
     * Falls back to the app-details page if the vendor screen cannot be started.
     */
    private void gotoMeizuPermission() {
        try {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", "cn.elvefen.wifitalkingpen");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            startActivity(getAppDetailSettingIntent());
        }
    }

    private void gotoHuaweiPermission() {
        startActivity(getAppDetailSettingIntent());
    }

    /**
     * Builds an intent for the system app-details page of this package; NEW_TASK lets it start
     * outside this activity's task.
     */
    private Intent getAppDetailSettingIntent() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        return localIntent;
    }

    @Override
    public void onBackPressed() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavDestination dest = navController.getCurrentDestination();
        // With no current destination the default back handling runs.
        if (dest == null) {
            super.onBackPressed();
            return;
        }
        // On these root-like screens the activity is finished; the default back handling then
        // still runs below.
        if (dest.getId() == R.id.navigation_fresh_token || dest.getId() == R.id.navigation_home
                || dest.getId() == R.id.navigation_login_select) {
            finish();
        }

        super.onBackPressed();
    }

    private void unbindService() {
        if (jWebSClientService != null) {
            jWebSClientService.close();
        }
        unbindService(serviceConnection);
    }

    private void bindService() {
        // BIND_AUTO_CREATE starts the service if it is not already running.
        Intent bindIntent = new Intent(this, JWebSocketClientService.class);
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service running in this process and returning its own binder
            // type.
            binder = (JWebSocketClientService.JWebSocketClientBinder) service;
            jWebSClientService = binder.getService();
            client = jWebSClientService.client;
            // onResume may have run before the binding ended; it connects here then.
            if (!jWebSClientService.isConnect() && JYPenHttpApi.getInstance().isLogin()) {
                // The access token is appended as the DY-Sign query parameter of the socket
                // service address.
                jWebSClientService.connect(Config.getInstance().getSocketService() + "?DY-Sign=" + JYPenHttpApi.getInstance().getAccessTokenManager().getAccessToken());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; binder and client keep their last values.
            jWebSClientService = null;
        }
    };

    /**
     * May return null before the binding completes or after the service disconnects.
     */
    public JWebSocketClientService getJWebSClientService() {
        return jWebSClientService;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed by returning true, so the phone's own volume does not
        // change; the toast shows even when pushEvent sends nothing.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            pushEvent(SocketPacket.getVolumeEvent("down"));
            Toast.makeText(getApplicationContext(), R.string.volume_down, Toast.LENGTH_SHORT).show();
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            pushEvent(SocketPacket.getVolumeEvent("up"));
            Toast.makeText(getApplicationContext(), R.string.volume_up, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects on each return to the foreground when the service is bound, the socket is
        // down and the user is logged in.
        if (jWebSClientService != null && !jWebSClientService.isConnect() && JYPenHttpApi.getInstance().isLogin()) {
            //连接服务器
            jWebSClientService.connect(Config.getInstance().getSocketService() + "?DY-Sign=" + JYPenHttpApi.getInstance().getAccessTokenManager().getAccessToken());
        }
    }

    private void pushEvent(String str) {
        // A current device id of 0 means no pen is selected, so the event is dropped.
        if (JYPenApi.getInstance().getCurrentDeviceId() == 0) {
            return;
        }

        // Also dropped while the service is not yet bound.
        if (jWebSClientService != null) {
            jWebSClientService.send(str);
        }
    }

    private Runnable newRun = new Runnable() {
        @Override
        public void run() {
        }
    };

    private void init() {
        mPacket = new VideoPenPacket(this);
        // A stored book code of 0 means none is saved yet; the loader then takes the lowest
        // loaded book code.
        mBookCode = com.obradex.talkingpen.videopen.util.Config.getInstance(this).getBookCode();
        // Runs the first scan at startup, on a background thread.
        searchBook();
    }

    /**
     * Held by LoaderThread for a whole scan, so folder changes, mPacket and mBookCode are handled
     * by one pass at a time.
     */
    private final Object mLock = new Object();
    /**
     * True from the moment searchBook starts a LoaderThread until that thread finds no queued
     * request and exits.
     */
    private AtomicBoolean searchBooking = new AtomicBoolean(false);
    /**
     * Set when a search is asked for while one runs; several such calls fold into one extra pass,
     * e.g. three downloads finishing mid-scan cause one rescan.
     */
    private AtomicBoolean reqSearch = new AtomicBoolean(false);

    // Copies finished downloads into the videoPen folder, drops stale files there and reloads the books.
    class LoaderThread extends Thread {
        @Override
        public void run() {
            do {
                synchronized (mLock) {
                    // The folder tree is created on every pass, so a deleted folder is rebuilt
                    // before copying.
                    File SDCard_cache = StorageUtils.getCacheDirectory(getApplicationContext(), true, "videoPen");
                    if (!SDCard_cache.exists()) {
                        SDCard_cache.mkdirs();
                    }
                    File destFile = new File(SDCard_cache, "videoPen");
                    if (!destFile.exists() || !destFile.isDirectory()) {
                        destFile.mkdir();
                    }

                    List<FileDownloaderModel> tasks = DownloaderManager.getInstance().getAllTask();
                    List<FileDownloaderModel> listFile = new ArrayList<>();
                    List<String> temp = new ArrayList<>();
                    // Only tasks the manager reports finished are used; tasks in progress neither
                    // get copied nor protect a file from deletion.
                    for (FileDownloaderModel m : tasks) {
                        if (DownloaderManager.getInstance().isFinish(m.getId())) {
                            listFile.add(m);

                            File file = new File(m.getPath());
                            if (file.exists() && !file.isDirectory()) {
                                // The name keeps the leading slash from lastIndexOf; File resolves
                                // it under destFile, so a URL ending in "/a.pkg" gives
                                // destFile/a.pkg.
                                String name = m.getUrl().substring(m.getUrl().lastIndexOf("/"));
                                File pathFile = new File(destFile, name);
                                // temp lists the target path of every finished download whose file
                                // exists; pruning below keeps exactly these.
                                temp.add(pathFile.getPath());
                                // A file already copied under that name is kept as is, not
                                // overwritten.
                                if (!pathFile.exists() || pathFile.isDirectory()) {
                                    MyUtil.copyFile(file.getPath(), pathFile.getPath());
                                }
                                LogUtil.e("VideoPenPacket", "find Book:" + pathFile.getPath() + " url:" + m.getUrl());
                            }
                        }
                    }

                    // Pruning runs only when at least one book exists, so an empty download list
                    // leaves the folder untouched.
                    if (temp.size() > 0) {
                        File[] files = destFile.listFiles();
                        if (files != null && files.length > 0) {
                            for (File file : files) {
                                boolean isExit = false;
                                for (String str : temp) {
                                    if (str.equals(file.getPath())) {
                                        isExit = true;
                                        break;
                                    }
                                }
                                if (!isExit) {
                                    // Any entry in the folder that matches no finished download is
                                    // deleted.
                                    file.delete();
                                }
                            }
                        }
                    }

                    // readAll receives the cache directory, the parent of destFile; its result is
                    // logged as the number of books.
                    LogUtil.e("VideoPenPacket", " Packet find " + mPacket.readAll(destFile.getParent()) + " books");

                    // getBody() holds the last file tried, even a failed one: the lowest loaded
                    // book code is taken instead.
                    if (mBookCode == 0 && mPacket.getCodeMap().size() > 0) {
                        mBookCode = mPacket.getCodeMap().keyAt(0);
                        // Stored so the next launch's init reads this code back instead of 0.
                        com.obradex.talkingpen.videopen.util.Config.getInstance(getApplicationContext()).setBookCode(mBookCode);
                    }
                }

                // searchBook checks and sets under the same lock, so no request comes between
                // these checks and is lost.
                synchronized (reqSearch) {
                    // With no queued request the running flag is cleared and the thread exits;
                    // otherwise the request is consumed and another pass runs.
                    if (!reqSearch.get()) {
                        searchBooking.set(false);
                        break;
                    } else {
                        reqSearch.set(false);
                    }
                }
            } while (true);
            super.run();
        }
    }

    /**
     * Returns at once; the scan itself runs on a new LoaderThread.
     */
    public void searchBook() {
        // Check and set are one step under reqSearch's lock, so one loader thread runs at a time.
        synchronized (reqSearch) {
            if (searchBooking.get()) {
                reqSearch.set(true);
                return;
            }

            searchBooking.set(true);
        }
        new LoaderThread().start();
    }

    /**
     * Forwards each code from JYPenApi to handleCode with 0 as the second argument.
     */
    JYPenApi.OnReceiveListener receiveListener = new JYPenApi.OnReceiveListener() {
        @Override
        public void onReceive(int code) {
            handleCode(code, 0);
        }
    };

    public void handleCode(int code, int u) {
        Log.e("MainActivity", "handleCode:" + code);

        // The flag keeps a second TalkingActivity from opening while one is shown.
        if (JYPenApi.getInstance().isInVideoPenPage()) {
            return;
        }

        // The flag is set and the current packet handed over through JYPenApi before launch, so
        // TalkingActivity can read the loaded books.
        JYPenApi.getInstance().setInVideoPenPage(true);
        JYPenApi.getInstance().setPacket(mPacket);

        Intent intent = new Intent(this, TalkingActivity.class);
        intent.putExtra("code", code);
        startActivityForResult(intent, 200);
        Log.e("MainActivity", "start Activity:" + code);
    }
}
