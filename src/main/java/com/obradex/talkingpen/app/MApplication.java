/*
 * Sets up process-wide services when the app starts and keeps app-level state: a static context
 * reachable through me() and getAppContext(), a list of registered activities, and the Wi-Fi
 * connection flag. onCreate runs the setup in order: it stores the context, initializes xUtils and
 * Config, creates the cache directory, starts the download manager on a background thread, points
 * the logs at the same directory, installs the default EventBus and then registers a connectivity
 * receiver that posts Wi-Fi events on that bus. Activities reach gotoMainActivity and exitApp only
 * if they registered themselves through addActivity.
 */
package com.obradex.talkingpen.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;

import androidx.core.content.ContextCompat;

import cn.finalteam.toolsfinal.StorageUtils;

import com.obradex.talkingpen.Config;
import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.ble.baseble.utils.Message.MessageUpdateObject;
import com.obradex.talkingpen.ble.baseble.utils.Message.MessageUpdateType;
import com.obradex.talkingpen.http.downloader.DbUpgradeListener;
import com.obradex.talkingpen.http.downloader.DownloaderManager;
import com.obradex.talkingpen.http.downloader.DownloaderManagerConfiguration;
import com.obradex.talkingpen.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.xutils.x;

public class MApplication extends Application {

    /**
     * Assigned only in onCreate, to this instance; until then me() and getAppContext() return
     * null.
     */
    private static Context appContext;

    private boolean isWiFiConnect = false;
    /**
     * Holds each registered activity once, with the most recently added one last.
     */
    private List<Activity> activities = new ArrayList<Activity>();
    private boolean isWritable = false;

    /**
     * The cast holds because appContext is only ever set to this application object.
     */
    public static MApplication me() {
        return (MApplication) appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init calls below, so anything they reach through me() or getAppContext()
        // already gets a context.
        appContext = this;
        x.Ext.init(this);
        Config.getInstance().init(this);
        // The directory is created if it is missing, before the downloader and the log directory
        // both use its path.
        File storagePath =  StorageUtils.getCacheDirectory(this, false, "talkPen");
        if (!storagePath.exists()){
            storagePath.mkdirs();
        }
        initDownloaderManager(storagePath);
        FileUtil.setLogDir(storagePath.getAbsolutePath());

        // Installed before registerWifiCast because the receiver posts to EventBus.getDefault();
        // logNoSubscriberMessages(false) keeps posts with no subscriber out of the log.
        EventBus.builder()
                .logNoSubscriberMessages(false)
                .installDefaultEventBus();
        registerWifiCast();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        FileUtil.checkAndDeleteLogFile();
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Each key in extField becomes an extra VARCHAR column of the download database. The
     * configuration allows one download at a time and one automatic retry after a failure, with
     * database version 2 and an upgrade listener that does nothing.
     */
    private void initDownloaderManager(File storagePath){
        Map<String,String> extField=new HashMap<String,String>();
        extField.put("title", "VARCHAR");
        extField.put("book_id", "VARCHAR");
        extField.put("desc", "VARCHAR");
        extField.put("binary", "VARCHAR");
        extField.put("cover", "VARCHAR");
        extField.put("version", "VARCHAR");
        extField.put("size", "VARCHAR");
        extField.put("date", "VARCHAR");
        extField.put("categoryId", "VARCHAR");
        final DownloaderManagerConfiguration.Builder builder=new DownloaderManagerConfiguration.Builder(this)
                .setMaxDownloadingCount(1)
                .setDownloadStorePath(storagePath.getAbsolutePath()) //设置下载目录
                .setDbExtField(extField)//数据库扩展字段，数据库不需要手动建表，有此字段的。eg:mDownloaderManager.download(url,DownloadRecord record),传入DownloadRecord子类时，会将以上字段插入数据库
                .setDbVersion(2)//数据库版本
                .setAutoRetryTimes(1)//失败后自动重试次数
                .setDebug(true)//是否开启debug模式
                .setDbUpgradeListener(new DbUpgradeListener(){ //数据库升级监听
                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                });
        // init runs on a new thread, so onCreate returns without waiting for it; builder is final
        // so the anonymous thread can read it.
        new Thread(){
            @Override
            public void run() {
                super.run();
                DownloaderManager.getInstance().init(MApplication.this, builder.build());
            }
        }.start();
    }

    /**
     * Removing an existing entry before adding moves it to the end, so an activity is never listed
     * twice.
     */
    public void addActivity(Activity activity) {
        if (activities != null) {
            if (activities.contains(activity)) {
                activities.remove(activity);
            }
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        if (activities != null && activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    /**
     * Finishes every registered activity that is not a MainActivity and drops it from the list,
     * while MainActivity entries stay. Finished ones are removed after the loop, because removing
     * from the list during iteration would throw ConcurrentModificationException.
     */
    public void gotoMainActivity() {
        Iterator<Activity> iterator = activities.iterator();
        List<Activity> finishedList = new ArrayList<>();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            if (!(activity instanceof MainActivity)) {
                activity.finish();
                finishedList.add(activity);
            }
        }
        activities.removeAll(finishedList);
    }


    private void finishAllActivity() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }

    /**
     * Finishes and forgets all registered activities, then ends the process with status 0.
     */
    public void exitApp() {
        finishAllActivity();
        System.exit(0);
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter what gotoMainActivity and
     * exitApp see.
     */
    public List<Activity> getActivities() {
        return activities;
    }

    /**
     * The answer comes from a permission check made on each call; the flag stored by setWritable
     * is not read here.
     */
    public boolean isWritable() {
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED){
            return true;
        }else{
            return false;
        }
    }

    public void setWritable(boolean writable) {
        if (isWritable != writable) {
            isWritable = writable;
        }
    }

    /**
     * Below Android 6.0 (API 23) permissions are granted at install time, so the result is true
     * without a check; from 6.0 on it is whether coarse location is granted.
     */
    public boolean isReadableWifi(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }else{
            int permission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permission == PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                return false;
            }
        }
    }

    private boolean isRegistered = false;

    /**
     * isRegistered keeps the receiver from being registered twice if this is called again.
     */
    private void registerWifiCast(){
        if (!isRegistered){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(WifiCast, intentFilter);
            isRegistered = true;
        }
    }

    /**
     * CONNECTIVITY_ACTION is a sticky broadcast, so registration delivers the current state at
     * once. Wi-Fi CONNECTED sets isWiFiConnect and posts TYPE_WIFI_ENABLE, and DISCONNECTED clears
     * it and posts TYPE_WIFI_DISABLE; in-between states such as CONNECTING change nothing and post
     * nothing.
     */
    BroadcastReceiver WifiCast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null){
                    //获取联网状态的NetworkInfo对象
                    NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // getNetworkInfo returns null on devices without a Wi-Fi interface: no Wi-Fi
                    // connection there.
                    NetworkInfo.State state = mWifi != null ? mWifi.getState() : NetworkInfo.State.DISCONNECTED;
                    if (state == NetworkInfo.State.CONNECTED){
                        isWiFiConnect = true;
                        EventBus.getDefault().post(new MessageUpdateObject(MessageUpdateType.TYPE_WIFI_ENABLE,null));
                    }else if (state == NetworkInfo.State.DISCONNECTED){
                        isWiFiConnect = false;
                        EventBus.getDefault().post(new MessageUpdateObject(MessageUpdateType.TYPE_WIFI_DISABLE,null));
                    }
                }
            }
        }
    };


}
