/*
 * Holds app-wide switches (network region, debug menu, emulator mode, log writing, video mode) in
 * one lazily created instance, loading them from preferences in init and saving each change back.
 * init must run before any setter is passed a null context, since setters fall back to the context
 * stored there and the reference is null until then. getHttpService and getSocketService pick
 * endpoints by the region flag, and a JVM system property can override each default.
 */
package com.obradex.talkingpen;

import android.content.Context;

import com.obradex.talkingpen.util.LogUtil;
import com.obradex.talkingpen.util.PreferenceUtil;

import java.lang.ref.WeakReference;

public class Config {

    public final static String DATA_DIR = "videopen";

    public final static String ASSETS_CONFIG_PATH = "YueDong/config.xml";

    private static Config config;
    /**
     * Weak, so holding the context does not keep it alive; if it has been collected, setters
     * change the value in memory but skip saving it.
     */
    private WeakReference<Context> reference;
    // 中国网络/国际网络
    private final String NETWORK_CONFIG_KEY = "network_config_key__";
    private final String SHOW_DEBUG_MENU_KEY = "show_debug_menu_key";
    private final String EMULATOR_KEY = "emulator_key";
    /**
     * These strings are the stored preference keys; renaming one makes the saved value unreadable,
     * so init falls back to the default.
     */
    private final String DEBUG_LOG_KEY = "debug_log_key_new";
    private final String VIDEO_MODE_KEY = "video_mode_key";

    private boolean isChineseNetWork = false;
    private boolean isShowDebugMenu = false; // 显示debugMenu
    private boolean isEmulatorOnline = false; // 在线/模拟
    /**
     * Field values apply only until init runs; log writing starts on, matching init's default for
     * it.
     */
    private boolean isWriteLog = true;
    private boolean isVideoOn = false;

    /**
     * Each flag is read with the same default as its field, then LogUtil is synced to the log flag
     * so logging matches the stored choice.
     */
    public void init(Context context){
        this.reference=new WeakReference(context);
        isChineseNetWork = (Boolean) PreferenceUtil.get(context, NETWORK_CONFIG_KEY, false);
        isShowDebugMenu = (Boolean) PreferenceUtil.get(context, SHOW_DEBUG_MENU_KEY, false);
        isEmulatorOnline = (Boolean) PreferenceUtil.get(context, EMULATOR_KEY, false);
        isWriteLog = (Boolean) PreferenceUtil.get(context, DEBUG_LOG_KEY, true);
        isVideoOn = (Boolean) PreferenceUtil.get(context, VIDEO_MODE_KEY, false);
        LogUtil.setDEBUG(isWriteLog);
        LogUtil.setIsWriteFile(isWriteLog);
    }


    /**
     * The second null check inside the lock stops two concurrent first callers from each creating
     * an instance.
     */
    public static Config getInstance(){
        if (config == null) {
            synchronized (Config.class) {
                if (config == null) {
                    config = new Config();
                }
            }
        }
        return config;
    }

    public boolean isEmulatorOnline() {
        return this.isEmulatorOnline;
    }

    public void setEmulatorOnline(Context mContext, boolean isEmulatorOnline) {
        this.isEmulatorOnline = isEmulatorOnline;
        // A null context falls back to the one from init; with neither available, the flag changes
        // for this run only.
        if (mContext == null) {
            mContext = reference.get();
        }
        if (mContext != null) {
            PreferenceUtil.put(mContext, EMULATOR_KEY, isEmulatorOnline);
        }
    }

    public void setNetwork(Context mContext, boolean isChina) {
        this.isChineseNetWork = isChina;
        if (mContext == null) {
            mContext = reference.get();
        }
        if (mContext != null) {
            PreferenceUtil.put(mContext, NETWORK_CONFIG_KEY, isChineseNetWork);
        }
    }

    public void setShowDebugMenu(Context mContext, boolean showDebugMenu) {
        this.isShowDebugMenu = showDebugMenu;
        if (mContext == null) {
            mContext = reference.get();
        }
        if (mContext != null) {
            PreferenceUtil.put(mContext, SHOW_DEBUG_MENU_KEY, isShowDebugMenu);
        }
    }

    public void setWriteLog(Context mContext, boolean isWriteLog) {
        // Acts only on a real change, so repeating the current value neither rewrites the
        // preference nor touches LogUtil.
        if (this.isWriteLog != isWriteLog) {
        	 this.isWriteLog = isWriteLog;
             if (mContext == null) {
                 mContext = reference.get();
             }
             if (mContext != null) {
                 PreferenceUtil.put(mContext, DEBUG_LOG_KEY, isWriteLog);
             }
             LogUtil.setDEBUG(isWriteLog);
             LogUtil.setIsWriteFile(isWriteLog);
        }
    }

    public void setVideoOn(Context mContext, boolean isVideoOn) {
         this.isVideoOn = isVideoOn;
         if (mContext == null) {
             mContext = reference.get();
         }
         if (mContext != null) {
             PreferenceUtil.put(mContext, VIDEO_MODE_KEY, isVideoOn);
         }
    }

    public boolean isVideoOn() {
        return this.isVideoOn;
    }

    public boolean isWriteLog() {
        return this.isWriteLog;
    }

    public boolean isShowDebugMenu() {
        return this.isShowDebugMenu;
    }

    /**
     * Returns a boxed Boolean made from a primitive field, so it is never null.
     */
    public Boolean isChineseNetWork() {
        return this.isChineseNetWork;
    }

    /**
     * Example: with the region flag true and no talkingpen.cn.http property set, the cn default
     * URL is returned.
     */
    public String getHttpService() {
        if (isChineseNetWork) {
            return System.getProperty("talkingpen.cn.http", "https://api-cn.example:7000/");
        }
        return System.getProperty("talkingpen.http", "https://api-main.example/");
    }

    public String getSocketService() {
        if (isChineseNetWork) {
            return System.getProperty("talkingpen.cn.socket", "wss://api-cn.example:7001/notify");
        }
        return System.getProperty("talkingpen.socket", "wss://api-main.example/notify");
    }
}
