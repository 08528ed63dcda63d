/*
 * A full-screen player that turns numeric codes into media playback, and manages the Bluetooth
 * links those codes arrive over. Codes come from BLE broadcasts sent by BluetoothLeService, from
 * classic Bluetooth messages posted by BluetoothTransferService, from JYPenApi's receive listener,
 * from key events and from the launching intent, and each ends in handleCode. handleCode picks the
 * book or language, then play looks the code up in the shared VideoPenPacket maps and posts
 * playMedia, which starts a video, a web page, an image overlay or audio. One EventHandler on the
 * main thread serializes service messages, timers and the controls. Receivers registered in
 * onCreate are dropped in onDestroy, while the GATT receiver lives only between onResume and
 * onPause.
 */
package com.obradex.talkingpen.talking.activity;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.ble.baseble.callback.IConnectCallback;
import com.obradex.talkingpen.ble.baseble.exception.BleException;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.talking.adapter.BluetoothDeviceAdapter;
import com.obradex.talkingpen.talking.adapter.LeDeviceListAdapter;
import com.obradex.talkingpen.talking.adapter.UnbondBluetoothDeviceAdapter;
import com.obradex.talkingpen.talking.ble.LeDeviceInfo;
import com.obradex.talkingpen.talking.key.KeyBase;
import com.obradex.talkingpen.talking.key.KeyFactory;
import com.obradex.talkingpen.talking.view.DownloadDialog;
import com.obradex.talkingpen.talking.view.MaskSurfaceView;
import com.obradex.talkingpen.talking.view.MediaController;
import com.obradex.talkingpen.talking.view.MediaController.PlayStatus;
import com.obradex.talkingpen.talking.view.NotificationView;
import com.obradex.talkingpen.talking.view.NotificationView.NotifyAction;
import com.obradex.talkingpen.talking.view.UpdateAppDialog;
import com.obradex.talkingpen.talking.view.VideoView;
import com.obradex.talkingpen.talking.view.VolumeBar;
import com.obradex.talkingpen.util.LogUtil;
import com.obradex.talkingpen.videopen.AutoPlayVideoController;
import com.obradex.talkingpen.videopen.BluetoothTransferService;
import com.obradex.talkingpen.videopen.VideoPenPacket;
import com.obradex.talkingpen.videopen.WebViewClientEx;
import com.obradex.talkingpen.videopen.aidl.IUpgradeService;
import com.obradex.talkingpen.videopen.service.BluetoothLeService;
import com.obradex.talkingpen.videopen.util.Config;
import com.obradex.talkingpen.videopen.util.Constants;
import com.obradex.talkingpen.videopen.util.FileUtil;
import com.obradex.talkingpen.videopen.util.ImageUtil;
import com.obradex.talkingpen.videopen.util.LogEx;
import com.obradex.talkingpen.videopen.util.Logger;
import com.obradex.talkingpen.videopen.util.NetUtils;
import com.obradex.talkingpen.videopen.util.PenInformation;
import com.obradex.talkingpen.videopen.util.PlatformConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implementing both listener interfaces lets the popup's buttons and device list rows send their
 * clicks to onClick and onItemClick here, so those two methods must tell the sources apart by view
 * identity and by adapter type.
 */
public class TalkingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

    /**
     * Action watched by playPauseBroadcast. From API 33 it is registered as not exported, so only
     * broadcasts from inside this app reach it there.
     */
    public static final String ACTION_PLAY_PAUSE_BROADCAST = "action_play_pause_broadcast";
    /**
     * Boolean extra on the play/pause broadcast: true starts the video, and false or a missing
     * extra pauses it.
     */
    public static final String EXTRA_PLAY = "extra_play";
    public static final String HANDLER_NAME = "ui_handler";

    /**
     * When true, onCreate schedules MSG_AUTO_PLAY_START after 2500 ms, and MSG_SIMULATOR keeps
     * feeding codes into the handler.
     */
    private static boolean DEBUG = false;
    /**
     * The MSG_ constants below are the `what` values EventHandler switches on. mHandler is handed
     * to KeyBase, WebViewClientEx, AutoPlayVideoController and BluetoothTransferService, so those
     * classes can post them too. The values 0 to 33 used across this class are all distinct, and a
     * new one must not reuse any of them.
     */
    public static final int MSG_PLAY_PAUSE_VIDEO = 14;
    public static final int MSG_PLAY_PREV = 17;
    public static final int MSG_PLAY_NEXT = 16;
    public static final int MSG_PLAY_REPEAT = 15;
    public static final int MSG_KEY_HOLD = 18;
    public static final int MSG_VOLUME_ADJUST = 11;
    public static final int MSG_TYPE_DEVICE_PLUGIN = 7;
    public static final int MSG_TYPE_DEVICE_PLUGOUT = 8;
    public static final int MSG_SIMULATOR = 0;
    public static final int MSG_READ_FROM_VP = 3;
    /**
     * arg1 carries the code. arg2 == 1 asks the handler to swap the code's two low bytes before
     * use.
     */
    public static final int MESSAGE_HANDLE_EVENT = 1;
    public static final int MESSAGE_LOAD_DONE = 2;
    public static final int MESSAGE_LOADING = 20;
    public static final int MSG_DEVICE_FOUND = 21;
    public static final int MSG_SET_VOLUME = 22;
    public static final int MSG_DOWNLOAD_PROGRESS_CHANGED = 23;
    public static final int MSG_MUTE_VOLUME = 33;
    public static final int MSG_SHOW_LOADING_DIALOG = 31;
    public static final int MSG_HIDE_LOADING_DIALOG = 32;

    public static final int MSG_AUTO_PLAY = 19;
    public static final int MSG_AUTO_PLAY_START = 24;
    public static final int MSG_AUTO_PLAY_END = 25;
    public static final int MSG_PLAY_STOP = 26;

    /**
     * obj must be a String[] with the MAC address at index 0 and the device name at index 1,
     * because the handler stores both in preferences.
     */
    public static final int MSG_CONNECT_VP_SUCCESS = 4;
    public static final int MSG_CONNECT_VP_FAIL = 5;
    public static final int MSG_HIDE_BLUETOOTH_CONTROLLER = 6;

    /**
     * Handled as an empty case. It is still removed in onDestroy together with the other delayed
     * messages.
     */
    private static final int MSG_HIDE_CONTROLLER = 9;
    /**
     * Starts a progress loop that reposts itself every UPDATE_PROGRESS_TIME ms. Only onDestroy
     * removes it.
     */
    private static final int MSG_PROGRESS_CHANGED = 10;
    /**
     * Code taken from the launching intent's "code" extra. onResume plays it once and then resets
     * it to 0, so 0 means nothing is pending.
     */
    private int startCode;

    /**
     * Current book key into the packet's code map. init reads it from Config, and handleCode
     * prompts for a book choice while it is -1.
     */
    private int mBookCode;
    /**
     * Language key inside a book's map. It starts at the pen's default and is replaced whenever a
     * language code is read.
     */
    private int mLangCode;
    private Handler mHandler;
    /**
     * URL handed to the upgrade service's download calls from the update and download dialogs.
     */
    private String mAppDownloadUrl = null;

    private ProgressDialog mLoadingDialog = null;
    private VideoView mVideoView;
    /**
     * True after the last video was started from a stream URL and not from a byte range of a local
     * file. The next local video hides and reshows the VideoView before it is set.
     */
    private boolean mIsOnlineVideo = false;

    private MediaController mMediaPlayController;


    private VolumeBar mVolumeBar;
    private NotificationView mNotificationView;
    private MaskSurfaceView mMaskView = null;
    private WebView mWebView = null;
    private WebViewClientEx mWebViewClient = null;
    private SharedPreferences mSharedPre;


    /**
     * Last content code played, meaning neither a book code nor a language code. Repeat and
     * previous/next navigate from it, and -1 means none yet.
     */
    private int mLastCode = -1;
    /**
     * Key decoder chosen by KeyFactory from the pen code and given mHandler. Raw codes from BLE
     * data and from one USB keyboard go to its onKey and put methods.
     */
    private KeyBase mWirelessPenKey;

    private final int NOTIFICATION_TIMEOUT = 3000;
    private AutoPlayVideoController mAutoPlayController = null;
    /**
     * Cleared when a LoaderThread starts and set inside mLock once its reads finish.
     */
    private boolean mLoadDone = false;
    /**
     * Shared packet from JYPenApi that holds the code maps. readAll fills it and removeBookData
     * prunes it.
     */
    private VideoPenPacket mPacket = null;
    /**
     * Full path of newly mounted storage, set by the storage receiver. The next LoaderThread reads
     * only this path, then sets it back to null so later loads scan /mnt again.
     */
    private String mScanfDevicePath = null;

    private static String TAG = "TalkingActivity";

    /**
     * Remaining video segments of the current resource file. The completion listener plays them in
     * order and empties the list after the last one.
     */
    private List<VideoInfo> mPlayList = null;

    /*配置文件参数*/
    public static final String  SHARED_PREFERENCES_NAME = "config.xml";
    /**
     * Preference keys for the last successfully connected device. Both are written on a connect
     * success and compared during a scan to reconnect automatically.
     */
    public static final String SHARED_MACADDR = "MacAddr";

    public static final String SHARED_DEVNAME = "DevName";

    private static final String FILE_SAVE_BOOK_CODE = "book_code";
    private static final String KEY_SAVE_BOOK_CODE = "key_save_book_code";

    /**
     * A byte range inside a packed resource file. setVideoURI(path, offset, len) plays just that
     * slice, so several clips can share one path.
     */
    public class VideoInfo {
        public String path;
        public long offset;
        public long len;
    }

    /**
     * Index of the next entry of mPlayList to play. It goes back to 0 whenever the list is rebuilt
     * or finished.
     */
    private int mCurrentPlayIndex = 0;
    /**
     * The single audio player kept in a field. stopMusic releases it and sets it to null before
     * any new resource is played.
     */
    private MediaPlayer mMusicPlayer = null;
    /**
     * Set by onPause only when it pauses a playing music player, so onResume knows to call start
     * on it again.
     */
    private boolean mIsMusicMode = false;

    /**
     * Image overlay of the current code. play clears it, playMedia sets it, and onResume hands it
     * back to the mask view.
     */
    private ImageUtil mImageUtil = null;

    private int mScreenHeight = 0;
    private int mScreenWidth = 0;

    /* check if new version upgrade */
    private boolean mCheckVersion = true;        // 标志新版本apk版本号是否比当前apk版本号大

    /**
     * AIDL upgrade service. Each call on it can throw RemoteException, which every caller here
     * catches and logs.
     */
    private IUpgradeService mUpgradeService = null;



    /**
     ******************************* blue tooth start *********************************/

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Sent DISCOVERY_FINISHED_TIME after discovery ends. A new ACTION_DISCOVERY_STARTED removes
     * it, so a quick restart does not re-enable the buttons in the middle of a scan.
     */
    private static final int MSG_FINISHED_DISCOVERY = 12;
    /**
     * 10s后停止搜索设备
     */
    private static final int SCAN_PERIOD = 10000;
    /**
     * Set the first time the user opens the device scan. After that, onStart restarts the LE scan
     * each time the activity becomes visible again.
     */
    public boolean beforeScan = false;

    /**
     * 连接蓝牙设备超时时间
     */
    private static final int CONNECT_BLE_TIMEOUT = 3000;

    public static final int MSG_CONNECT_BLE_SUCCESS = 27;    //连接蓝牙设备成功
    public static final int MSG_CONNECT_BLE_FAIL = 28;	//连接蓝牙设备失败
    public static final int MSG_BLE_INVALID = 29;	//蓝牙模块无效
    public static final int MSG_DISCONNECT_BLE = 30;	//断开模块蓝牙连接

    public static final int MSG_LOW_BATTERY_REMIND = 13;	//低电量提醒
    /**
     * The popup hides this many ms after the last interaction. Each click restarts the countdown
     * through delayToHideBluetoothController.
     */
    private final long HIDE_BLUETOOTH_CONTROLLER_TIMEOUT = 12000;

    /**
     * Name and MAC of the device last passed to bluetoothConnect, set before the outcome is known.
     * An empty MAC means no connection was attempted yet, which is what lets a scan reconnect
     * automatically.
     */
    private String mCurrentDeviceName = "";
    private String mCurrentDeviceMacAddr = "";

    /**
     * These popup views are null until showBluetoothController inflates them, which is why
     * setButtonEnable and addUnbondBluetoothDevice check for null first.
     */
    private ListView mDeviceListView = null;
    private ImageView mBtImageView = null;
    private LinearLayout mBtListLayout = null;


    private TextView mTitleTextView = null;
    private ProgressDialog mConnectDialog = null;

    /**
     * Set by initBluetooth and reassigned by every isSupportLe call on API 18 and above.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDeviceAdapter mPairedDevicesAdapter = null;


    /**
     * Classic Bluetooth link. bluetoothConnect disconnects the previous one and creates a fresh
     * instance for every attempt.
     */
    private BluetoothTransferService mService = null;
    private GestureDetector  mGestureDetector = null;
    /**
     * Non-null exactly while the device popup exists. hideBluetoothController dismisses it and
     * sets it to null so the next show builds a new one.
     */
    private PopupWindow mBtController = null;
    private TextView mNoneDeviceTextView = null;
    private Button mOpenBtSettingBtn = null;
    private Button mReobtainDeviceBtn = null;
    private ImageView mHoldView;

    /**
     * Interval, in ms, of the MSG_PROGRESS_CHANGED loop.
     */
    private final long UPDATE_PROGRESS_TIME = 100;
    /**
     * Seek step, in ms, for the fast-forward and rewind keys.
     */
    private final int FFW_REW_OFFSET = 15000;
    private ProgressBar mBtSearchProgressBar;
    /**
     * True from onPrepared until playComplete or stopVideo. Taps, play/pause, seeking, repeat and
     * the play/pause broadcast act only while it is set.
     */
    private boolean mIsVideoMode = false;
    /**
     * Set by onPause when it paused a playing video, so onResume restarts the video and not the
     * music path.
     */
    private boolean mIsResumeToPause = false;
    private FrameLayout mRootView = null;

    /**
     * Held for the whole body of LoaderThread, so two loads never call readAll or change
     * mScanfDevicePath at the same time.
     */
    private Object mLock = new Object();

    /**
     * While the thumb is dragged, the controller's hide message is removed so the bar stays
     * visible, and it is armed again on release. Progress is in ms because onPrepared sets the
     * bar's maximum to the video duration.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mMediaPlayController.sendHideMessageDelayed();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mMediaPlayController.removeHideMessage();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. The 100 ms progress loop also sets the bar, and without this
            // check it would seek the video to its own position on every tick.
            if (fromUser) {
                mVideoView.seekTo(progress);
            }
        }
    };

    /**
     ******************************* blue tooth end *********************************/

    /***********************************************
     * List for holding devices found through scanning.
     */
    private List<BluetoothDevice> mUnbondBluetoothDevices = new ArrayList<BluetoothDevice>();

    /**
     * Toggles the video from an in-app broadcast. Intents without an action, or arriving outside
     * video mode, are ignored.
     */
    private BroadcastReceiver playPauseBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (!mIsVideoMode) {
                return;
            }
            if (intent.getBooleanExtra(EXTRA_PLAY, false)) {
                mVideoView.start();
            } else {
                mVideoView.pause();
            }
        }
    };

    /**
     * Follows classic Bluetooth discovery: it disables the buttons and shows the spinner on start,
     * delays the finish, collects unbonded devices and forwards bond changes to the unbond list
     * adapter.
     */
    private BroadcastReceiver mDiscoveryBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Cancels a finish still pending from the previous discovery, so that message
                // cannot re-enable the buttons while the new scan runs.
                mHandler.removeMessages(MSG_FINISHED_DISCOVERY);
                setButtonEnable(false);
                if (mUnbondBluetoothDeviceAdapter != null) {
                    mUnbondBluetoothDeviceAdapter.setState(UnbondBluetoothDeviceAdapter.STATE_DISCOVERYING);
                    mBtSearchProgressBar.setVisibility(View.VISIBLE);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Finishing is reported DISCOVERY_FINISHED_TIME (1500 ms) later as
                // MSG_FINISHED_DISCOVERY, which re-enables the buttons and resets the adapter
                // state.
                mHandler.sendEmptyMessageDelayed(MSG_FINISHED_DISCOVERY, DISCOVERY_FINISHED_TIME);
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.e(TAG, "ACTION_FOUND: ");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Bonded devices are left out here because the paired list shows them, so the
                // unbond list only collects devices that can still be paired.
                if (device != null && BluetoothDevice.BOND_BONDED != device.getBondState()) {

                    LogEx.v(TAG, "find  device: "+device.getName() + device.getAddress());
                    addUnbondBluetoothDevice(device);
                }else if(device != null){
                    Log.e(TAG, "find  device: "+device.getName() + device.getAddress());
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                Log.e(TAG, "device: "+device.getName()+"  . "+device.getAddress() + " stat: "+device.getBondState());
                if (mUnbondBluetoothDeviceAdapter != null) {
                    // Lets the unbond adapter update its pairing state from the device's new bond
                    // state. Taps are refused while that state is STATE_BOND_BONDING.
                    mUnbondBluetoothDeviceAdapter.setState(device);
                }
            }
        }
    };

    //BLE设备扫描代码段
    private boolean mScanning = false;
    /**
     * The callback of the last scan started. The stop branch of scanLeDevice passes it to
     * stopLeScan.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    private LeDeviceListAdapter mLeDeviceAdapter = null;
    private Button mScanBtn = null;

    /**
     * BLE设备读取数据通信
     */
    private BluetoothLeService mBluetoothLeService = null;
    private BluetoothGattCharacteristic mDataCharacteristic = null;
    /**
     * Row in mLeDeviceAdapter of the device being connected, or -1. The BLE result messages write
     * their status text into that row.
     */
    private int mCurrentLeDeviceIndex = -1;

    /**
     * Bound in initBluetooth. initialize runs as soon as the binder arrives, and the field becomes
     * null again on disconnect, which bluetoothConnect and the GATT receiver depend on.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.initialize();
        }

    };


    /**
     * Receives the BLE service broadcasts. onResume registers it and onPause removes it, so it
     * works only while the activity is in the foreground.
     */
    private final BroadcastReceiver broadcastGattUpdate = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            // Connected: MSG_CONNECT_BLE_SUCCESS also cancels the pending timeout failure set up
            // in bluetoothConnect.
            if("hk.com.dycx.videopen.ble.ACTION_GATT_CONNECTED".equals(action)){
                mHandler.sendEmptyMessage(MSG_CONNECT_BLE_SUCCESS);
            }else if("hk.com.dycx.videopen.ble.ACTION_GATT_DISCONNECTED".equals(action)){
                Log.i(TAG, "----------ACTION_GATT_DISCONNECTED----------");
                final String macAddr = intent.getStringExtra("hk.com.dycx.videopen.ble.EXTRA_MAC_ADDR");

                // A disconnect without a usable MAC is ignored, so no row is changed and close is
                // not called.
                if(macAddr == null || "".equals(macAddr.trim())){
                    return;
                }
                // Every row with the same MAC is marked disconnected, not just the current one,
                // and the list is refreshed per match.
                for(int i = 0; i < mLeDeviceAdapter.getCount(); i ++){
                    LeDeviceInfo leDeviceInfo = (LeDeviceInfo)mLeDeviceAdapter.getItem(i);
                    if(leDeviceInfo != null && macAddr.equals(leDeviceInfo.getMacAddr())){
                        ((LeDeviceInfo)mLeDeviceAdapter.getItem(i)).setStatus(getString(R.string.blue_disconnected));
                        mLeDeviceAdapter.notifyDataSetChanged();
                    }
                }
                mBluetoothLeService.close();

            }else if("hk.com.dycx.videopen.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)){
                // After service discovery the data characteristic is looked up. If it is missing,
                // the current row is marked invalid through MSG_BLE_INVALID.
                mDataCharacteristic = mBluetoothLeService.getDataTransferCharacteristic();

                if(mDataCharacteristic != null){
                    final int characteristicProperties = mDataCharacteristic.getProperties();

                    if((characteristicProperties | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0){
                        // Turns on notifications for the data characteristic so later values can
                        // arrive as ACTION_DATA_AVAILABLE.
                        mBluetoothLeService.setCharacteristicNotification(mDataCharacteristic, true);
                        Log.e(TAG, "PROPERTY_NOTIFY---------- "+ mDataCharacteristic.getUuid().toString());
                    }
                }else{
                    mHandler.sendEmptyMessage(MSG_BLE_INVALID);
                }
            }else if("hk.com.dycx.videopen.ble.ACTION_DATA_AVAILABLE".equals(action)){
                // The data extra defaults to 0 when it is absent. The pen name then decides how
                // the value is read.
                int data = intent.getIntExtra("hk.com.dycx.videopen.ble.EXTRA_DATA",0);
                int volume = 0;
                if("a64".equalsIgnoreCase(PenInformation.getInstance(TalkingActivity.this).getName()
                )){
                    // Pen "a64": 0xFF2A to 0xFF31 set the volume 0 to 7, for example 0xFF2D gives
                    // 3. Anything else goes to the key decoder.
                    if (data >= 0xFF2A && data <= 0xFF31) {
                        volume = data - 0xFF2A;
                        mVolumeBar.setVolume(volume);
                    } else {
                        mWirelessPenKey.onKey(PenInformation.getInstance(TalkingActivity.this), data);
                    }
                }else if("qudu".equalsIgnoreCase(PenInformation.getInstance(TalkingActivity.this).getName())){
                    // Pen "qudu": 0x68 to 0x6E set the volume by subtracting 0x67, so the range is
                    // 1 to 7 and 0x6A gives 3. Other values go to the key decoder.
                    if ((data >= 0x68 && data <= 0x6E)){
                        volume = data - 0x67;
                        mVolumeBar.setVolume(volume);
                    } else {
                        mWirelessPenKey.onKey(PenInformation.getInstance(TalkingActivity.this), data);
                    }
                }else if("a88".equalsIgnoreCase(PenInformation.getInstance(TalkingActivity.this).getName()
                )){
                    // Pen "a88": the web view is cleared and given a white background, then one of
                    // three fixed pages is loaded for three specific codes. Any other code leaves
                    // the view hidden after stopSwf.
                    TalkingActivity.this.stopSwf();
                    mWebView.setBackgroundColor(Color.WHITE);
                    switch (data) {
                        case 0xFFDD:
                            playSwf("http://www.walmart.com");
                            break;
                        case 0xFFDE:
                            playSwf("http://www.toysrus.com/shop/index.jsp?categoryId=2255956");
                            break;
                        case 0xFFDF:
                            playSwf("http://www.google.com");
                            break;
                        default:
                            break;
                    }
                    // The loading dialog is hidden one second later on a new main-thread Handler,
                    // whatever page, if any, was loaded.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            TalkingActivity.this.hideLoadingDialog();
                        }
                    }, 1000L);
                }else {
                    // For any other pen name, every value goes unchanged to the key decoder.
                    mWirelessPenKey.onKey(PenInformation.getInstance(TalkingActivity.this), data);
                }
                Log.e("", TalkingActivity.class+" broadcastGattUpdate ACTION_DATA_AVAILABLE "+data );
            }
        }
    };

    /**
     * Delay in ms before a finished discovery is reported. See the ACTION_DISCOVERY_FINISHED
     * branch.
     */
    private static final int DISCOVERY_FINISHED_TIME = 1500;

    /**
     * Tracks storage mounts and ejects. Intents without an action or a data URI are dropped before
     * the path is read.
     */
    private BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Uri uri = intent.getData();
            if (action == null || uri == null) {
                return;
            }
            String path = intent.getData().getPath();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                Log.v(TAG, "ACTION_MEDIA_MOUNTED");
                // Expands the mount path to the full device path, keeps it for the next
                // LoaderThread, and adds it to Config's saved device paths.
                String strPath = PlatformConfig.getEntireDevicePath(path);
                mScanfDevicePath = strPath;
                Config.getInstance(TalkingActivity.this).addDevicePath(strPath);
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                Log.v(TAG, "ACTION_MEDIA_UNMOUNTED");
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                Log.v(TAG, "ACTION_MEDIA_EJECT=" + path);
                // The current book's device path is read before removeBookData runs, since that
                // call drops data for the ejected path.
                String strBookPath = mPacket.getDevicePathMap().get(
                        mBookCode);      // get book device path
                // Playback stops and the lock screen appears only when some data was removed and
                // the current book's path contains the ejected mount point.
                if (mPacket.removeBookData(path) > 0) { // remove all data with this device path

                    if (null != strBookPath && strBookPath.contains(path)) {
                        TalkingActivity.this.stopSwf();
                        TalkingActivity.this.stopMusic();
                        TalkingActivity.this.stopVideo();
                        mMaskView.setVisibility(View.VISIBLE);
                        mMaskView.showLock();
                    }
                }
            }
        }
    };

    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            }
        }
    };

    private boolean mFirstCreate = true;
    /**
     * Plays the raw boot sound at most once per activity instance, because mFirstCreate is cleared
     * right after posting. The player releases itself when the sound completes.
     */
    private void playBootVoice(){
        if(mFirstCreate){
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    final MediaPlayer mp = MediaPlayer.create(TalkingActivity.this, R.raw.boot_voice);
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                }
            });

            mFirstCreate = false;
        }
    }


    /**
     * Registers four receivers that onDestroy unregisters. The storage filter needs the file data
     * scheme because media mount intents carry file URIs and would not match a filter without one.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);

        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        registerReceiver(mDiscoveryBroadcastReceiver, filter);
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme(ContentResolver.SCHEME_FILE);
        registerReceiver(mStorageReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(ACTION_PLAY_PAUSE_BROADCAST);
        // Only the app-internal play/pause receiver goes through registerAppReceiver, so only it
        // gets the not-exported flag.
        registerAppReceiver(playPauseBroadcast, filter);
    }

    /**
     * From API 33 a runtime receiver must state whether it is exported. Here it is marked not
     * exported, and older versions use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Besides answering whether BLE is present, on API 18 and above this replaces
     * mBluetoothAdapter with the BluetoothManager's adapter on every call. Below API 18 it returns
     * false and leaves the adapter alone.
     */
    private boolean isSupportLe() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return false;
    }

    /**
     * BLE设备扫描,并加载必要的界面UI/数据
     * @param enable  true : 扫描 false : 停止扫描
     */
    private void scanLeDevice(final boolean enable){
        // Builds a new callback that lists only devices advertising one fixed name. The literal
        // comes first in equals, so a device without a name simply fails the test.
        BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                if ("Talking Pen".equals(device.getName())) {
                    // Row and preference work is moved to the main thread because it changes the
                    // adapter and may start a connection.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LeDeviceInfo deviceInfo = new LeDeviceInfo();
                            deviceInfo.setName(device.getName());
                            deviceInfo.setMacAddr(device.getAddress());
                            if (mLeDeviceAdapter == null) {
                                mLeDeviceAdapter = new LeDeviceListAdapter(TalkingActivity.this);
                            }

                            mLeDeviceAdapter.addDevice(deviceInfo);
                            mLeDeviceAdapter.notifyDataSetChanged();
                            String macAddr = mSharedPre.getString(SHARED_MACADDR, null);
                            String devName = mSharedPre.getString(SHARED_DEVNAME, null);

                            // Automatic reconnect happens only while no connection has been
                            // attempted and both the MAC and the name equal the saved pair. The
                            // last row, which was just added, becomes the current index.
                            if ((mCurrentDeviceMacAddr == null || "".equals(mCurrentDeviceMacAddr)) && deviceInfo.getMacAddr().equals(macAddr) && deviceInfo.getName().equals(devName)){
                                mCurrentLeDeviceIndex = mLeDeviceAdapter.getCount() - 1;
                                bluetoothConnect(deviceInfo.getMacAddr(), deviceInfo.getName());
                            }
                        }
                    });
                }
            }
        };
        // Starting posts a stop SCAN_PERIOD (10 s) later on mHandler and records the callback so a
        // manual stop can cancel the same scan.
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    // Each call to scanLeDevice builds a new callback object; this stops the one
                    // this scan was started with, the else branch the last one started.
                    mBluetoothAdapter.stopLeScan(leScanCallback);
                    updateLeScan();

                    // When the timed stop finds an empty list, the "no device" text is shown.
                    mNoneDeviceTextView.setVisibility(
                            mDeviceListView.getCount() > 0 ? View.GONE
                                    : View.VISIBLE);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mLeScanCallback = leScanCallback;
            mBluetoothAdapter.startLeScan(leScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);

        }

        // Refreshes the scan button text and spinner for whichever branch ran.
        updateLeScan();
    }

    /**
     * The button text and spinner follow mScanning: while scanning it shows stop with a visible
     * spinner, otherwise start with the spinner gone.
     */
    private void updateLeScan() {
        if (mScanning) {
            mScanBtn.setText(R.string.stop_scan);
            mBtSearchProgressBar.setVisibility(View.VISIBLE);
        } else{
            mScanBtn.setText(R.string.start_scan);
            mBtSearchProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the device list bound to the BLE adapter and starts a scan unless one is running. The
     * scan button is shown, and the two classic Bluetooth buttons are hidden.
     */
    private void openLeDevice() {
        showBluetoothLayout();

        mDeviceListView.setAdapter(mLeDeviceAdapter);

        if(!mScanning){
            scanLeDevice(true);
        }else{
            updateLeScan();
        }

        mScanBtn.setVisibility(View.VISIBLE);
        mOpenBtSettingBtn.setVisibility(View.GONE);

        mReobtainDeviceBtn.setVisibility(View.GONE);
    }



    /**
     * 界面接收来自服务的数据广播
     * @return IntentFilter对象
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // These four action strings must stay identical to the ones compared in
        // broadcastGattUpdate, or the matching branch never runs.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hk.com.dycx.videopen.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("hk.com.dycx.videopen.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("hk.com.dycx.videopen.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("hk.com.dycx.videopen.ble.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * A device is added only once. It is stored even when the popup is closed, and the list view
     * is refreshed only when it exists and has an adapter.
     */
    protected void addUnbondBluetoothDevice(BluetoothDevice device) {
        if (!isUnBluetoothDevices(device)) {
            mUnbondBluetoothDevices.add(device);
            if(mDeviceListView == null){
                return;
            }
            BaseAdapter adapter = (BaseAdapter) mDeviceListView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }


            mNoneDeviceTextView.setVisibility(
                    mDeviceListView.getCount() > 0 ? View.GONE
                            : View.VISIBLE);
        }
    }

    /**
     * Linear search of the unbond list. BluetoothDevice.equals compares hardware addresses, so the
     * same device found twice counts as present.
     */
    private boolean isUnBluetoothDevices(BluetoothDevice device) {
        for (BluetoothDevice d : mUnbondBluetoothDevices) {
            if (d.equals(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both buttons are checked for null because they exist only after the popup has been shown.
     */
    private void setButtonEnable(boolean enable){
        if(mOpenBtSettingBtn != null){
            mOpenBtSettingBtn.setEnabled(enable);
        }
        if(mReobtainDeviceBtn != null){
            mReobtainDeviceBtn.setEnabled(enable);
        }
    }

    /**
     * Unbond list adapter. hideBluetoothController keeps it while discovery or bonding is in
     * progress, so reopening the popup shows the same list again.
     */
    private UnbondBluetoothDeviceAdapter mUnbondBluetoothDeviceAdapter;

    /**
     * Creates the unbond adapter once, over mUnbondBluetoothDevices, binds it to the list, and
     * shows the empty text when the list has no rows.
     */
    private void updateUnbondDeviceList() {
        Log.e("", "updateUnbondDeviceList");
        if (mUnbondBluetoothDeviceAdapter == null) {
            mUnbondBluetoothDeviceAdapter = new UnbondBluetoothDeviceAdapter(this,
                    mUnbondBluetoothDevices);
        }
        mDeviceListView.setAdapter(mUnbondBluetoothDeviceAdapter);

        mNoneDeviceTextView.setVisibility(
                mDeviceListView.getCount() > 0 ? View.GONE
                        : View.VISIBLE);
    }



    /**
     * Ends video mode and hides the media controller. It runs after the last segment, after a
     * player error and after a cancelled loading dialog.
     */
    private void playComplete() {
        mIsVideoMode = false;
        mMediaPlayController.hide();
    }



    /**
     * Makes sure a videoPen folder exists at the external storage root. mkdir creates a single
     * level, and a failure is only logged; the directory object is returned either way.
     */
    private File checkVideoDirectory(){
        String videoPath = Environment.getExternalStorageDirectory().getPath();

        File dir = new File(videoPath + "/videoPen");
        if (!dir.exists()) {
            boolean result = dir.mkdir();
            Log.e("", "create  dir " + dir.getAbsolutePath() + " result " + result);
        }
        return dir;
    }




    /**
     * Order matters here: init creates mHandler before WebViewClientEx and KeyFactory receive it,
     * and getScreenSize runs before the mask view is sized. The JYPenApi listeners added at the
     * end are removed again in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_talking);
        Log.e(TAG, "book code "+mBookCode);
        checkVideoDirectory();
        registerReceiver();

        mSharedPre = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        mVolumeBar = (VolumeBar) findViewById(R.id.volume_bar);
        mNotificationView = (NotificationView) findViewById(R.id.notify_view);
        mMediaPlayController = (MediaController) findViewById(R.id.media_controller);
        mMediaPlayController.setOnSeekBarChangeListener(mSeekBarListener);

        init();

        getScreenSize();

        mMaskView = (MaskSurfaceView) findViewById(R.id.maskView);
        mMaskView.setSize(mScreenWidth, mScreenHeight);
        if (mMaskView.getDefaultImage() == null) {
            mMaskView.setDefaultImage(R.mipmap.image_logo_banner);
        }
        // Starts on the lock screen, which shows the default banner until a code plays something.
        mMaskView.showLock();

        /* added for play swf flie */
        mWebView = (WebView) findViewById(R.id.webview);
        /* for get media index,len,offset */
        mWebViewClient = new WebViewClientEx(mHandler);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
        }
        webSettings.setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setWebViewClient(mWebViewClient);

        mVideoView = (VideoView) findViewById(R.id.videoView);
        // Once prepared, the video starts, video mode is entered, the seek bar is sized to the
        // duration in ms, the progress loop starts, and the device popup is closed.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                LogEx.v(TAG, "Play onPrepared!");
                mVideoView.start();
                mIsVideoMode = true;
                int totalTime = mVideoView.getDuration();
                mMediaPlayController.setMaxProgress(totalTime);
                mMediaPlayController.setTotalTime(getTimeFormat(totalTime));

                mHandler.sendEmptyMessage(MSG_PROGRESS_CHANGED);
                hideBluetoothController();
            }
        });

        // On completion, auto-play takes precedence. Otherwise queued segments play in order. With
        // two segments: the first completion plays segment 0 and moves the index to 1, the second
        // plays segment 1 and then clears the list, and the third finds it empty and calls
        // playComplete.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "Play complete!");


                if(mAutoPlayController != null && mAutoPlayController.isRunning() && !mAutoPlayController.isEmpty()){
                    mVideoView.setVideoURI(Uri.parse(mAutoPlayController.getPlayList()[mAutoPlayController.next()]));
                }else{

                    if (mPlayList.size() > 0
                            && mCurrentPlayIndex < mPlayList.size()) {

                        if(!mVideoView.isPlaying()){

                            LogEx.v(TAG, "hide lock");
                            mMaskView.hideLock();
                        }

                        mVideoView.setVideoURI(Uri.parse(mPlayList.get(mCurrentPlayIndex).path),
                                mPlayList.get(mCurrentPlayIndex).offset,
                                mPlayList.get(mCurrentPlayIndex).len);
                        mMediaPlayController.setPlayStatus(PlayStatus.STATE_PLAY);
                        if (mCurrentPlayIndex == mPlayList.size() - 1) {
                            mPlayList.clear();
                            mCurrentPlayIndex = 0;
                        } else {
                            mCurrentPlayIndex++;
                        }
                    } else {
                        playComplete();
                    }
                }




            }
        });



        // On error, auto-play is ended if its list is loaded, and the view is reset. Returning
        // true marks the error as handled, so MediaPlayer does not also call onCompletion.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogEx.v(TAG, "Play error = " + what + ",extra=" + extra);


                String[] list = mAutoPlayController.getPlayList();
                if(list != null && list.length>0){

                    mHandler.sendEmptyMessage(MSG_AUTO_PLAY_END);
                }

                mVideoView.reset();
                playComplete();
                return true;
            }
        });

        // The loading dialog follows the buffering start and end events. Returning false leaves
        // the info unconsumed.
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                    showLoadingDialog();
                } else if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                    Log.v(TAG, "buffer end");
                    hideLoadingDialog();
                }
                return false;
            }
        });

        setupBluetoothView();

        mRootView = (FrameLayout) findViewById(R.id.rootView);
        // The key decoder is chosen by the pen's numeric code and gets mHandler so it can post the
        // MSG_ values.
        mWirelessPenKey = KeyFactory.create(PenInformation.getInstance(this).getCode(), mHandler);
        initHoldView();
        initLoadingDialog();
        if (DEBUG) {
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_PLAY_START, 2500);
        }
        JYPenApi.getInstance().addOnReceiveListener(receiveListener);
        JYPenApi.getInstance().addConnectCallback(connectCallback);
        // The start code is only stored here and is handled in onResume, after the views and
        // handler are ready.
        Intent intent = getIntent();
        if(intent!=null&&intent.hasExtra("code")){
            startCode = intent.getIntExtra("code",0);
        }
    }

    /**
     * With BLE it creates the LE list adapter and binds the BLE service. Otherwise it reconnects
     * to the saved MAC, but only if that device is still bonded, with an empty name standing in
     * when none was saved.
     */
    private void initBluetooth(){
        if(isSupportLe()){
            final BluetoothManager bluetoothManager =
                    (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            mLeDeviceAdapter = new LeDeviceListAdapter(this);
            bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        }else{
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.e(TAG, "bluetooth isn't exsited");
            }else{
                String macAddr = mSharedPre.getString(SHARED_MACADDR, null);
                String devName = mSharedPre.getString(SHARED_DEVNAME, null);

                if(macAddr != null){

                    if(devName == null){
                        devName = "";
                    }
                    BluetoothDevice d = mBluetoothAdapter.getRemoteDevice(macAddr);
                    if (d != null) {
                        Log.e(TAG, "remoteDevice: "+d.getName()+"  : "+d.getAddress() + " stat: "+d.getBondState());
                        if (BluetoothDevice.BOND_BONDED == d.getBondState()) {
                            bluetoothConnect(macAddr, devName);
                        }
                    }
                }else{
                    Log.v(TAG, "macAddr == null");
                }
            }
        }
    }


    /**
     * Returns at once if the popup is already showing. Otherwise it inflates the device popup,
     * wires every control to this activity and shows it at the top left, half the screen wide and
     * full height.
     */
    private void showBluetoothController() {
        if (mBtController != null) {
            return;
        }

        View view = View.inflate(this, R.layout.bt_controller, null);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        mBtController = new PopupWindow(view);
        mBtController.setFocusable(true);
        mBtController.setOutsideTouchable(true);
        mBtController.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mDeviceListView = (ListView) view.findViewById(R.id.deviceListView);
        mDeviceListView.setOnItemClickListener(this);
        mBtImageView = (ImageView) view.findViewById(R.id.btImageView);
        mBtImageView.setOnClickListener(this);

        mTitleTextView = (TextView) view.findViewById(R.id.titleTextView);
        mTitleTextView.setOnClickListener(this);
        mBtListLayout = (LinearLayout) view.findViewById(R.id.deviceLayout);
        mNoneDeviceTextView = (TextView) view
                .findViewById(R.id.noneDeviceTextView);
        mOpenBtSettingBtn = (Button) view.findViewById(R.id.btSettingBtn);
        mOpenBtSettingBtn.setOnClickListener(this);

        mReobtainDeviceBtn = (Button) view.findViewById(R.id.reobtainBtn);
        mReobtainDeviceBtn.setOnClickListener(this);

        mScanBtn = (Button) view.findViewById(R.id.scanBtn);
        mScanBtn.setOnClickListener(this);
        final RelativeLayout bottomLayout = (RelativeLayout)view.findViewById(R.id.bottomLayout);
        // Each layout listener removes itself, so the sizes are applied once after the first
        // layout. For a popup 720 px tall, the bar and the head are each (int)(720 * 0.11) = 79 px
        // high.
        bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        bottomLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        int height = (int)(view.getHeight() * 0.11);
                        bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(view.getWidth(), height));
                    }
                }
        );

        // Scan button sized from the popup height, for 720 px: height (int)(720 * 0.11 * 0.5) =
        // 39, width (int)(39 / 0.18) = 216, margins (int)(39 * 0.5) = 19, and left margin
        // popupWidth - 216 - 19, which places it near the right edge.
        mScanBtn.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        mScanBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        int height = (int)(view.getHeight() * 0.11 * 0.5);
                        int width = (int)(height / 0.18);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                        params.setMargins(view.getWidth() - width - (int)(height * 0.5), (int)(height * 0.5), (int)(height * 0.5), (int)(height * 0.5));
                        mScanBtn.setLayoutParams(params);
                    }
                }
        );

        final RelativeLayout rl_ble_device_head = (RelativeLayout)view.findViewById(R.id.rl_ble_device_head);
        rl_ble_device_head.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        rl_ble_device_head.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        int height = (int)(view.getHeight() * 0.11);

                        rl_ble_device_head.setLayoutParams(new LinearLayout.LayoutParams(view.getWidth(), height));

                    }
                }
        );


        mBtSearchProgressBar = (ProgressBar) view.findViewById(R.id.pb_search);

        // Shown at 0,0 first, then resized by update below to half the screen width.
        mBtController.showAtLocation(mRootView, Gravity.NO_GRAVITY, 0, 0);
        mBtController.setOnDismissListener(mDismissListener);

        // The popup is focusable, so it takes key events from the activity. Forwarding key down
        // and up keeps the volume, play and D-pad keys working while it is open.
        mBtController.getContentView().setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    return TalkingActivity.this.onKeyDown(keyCode, event);
                }else if(event.getAction() == KeyEvent.ACTION_UP){
                    return TalkingActivity.this.onKeyUp(keyCode, event);
                }
                return false;
            }

        });
        mBtController.update(0, 0, mScreenWidth / 2, mScreenHeight);

        Log.d(TAG, "controler start" + mBtController);
    }

    /**
     * A dismissal by an outside touch or back goes through hideBluetoothController too, so
     * mBtController is cleared and the next show builds a fresh popup.
     */
    private PopupWindow.OnDismissListener mDismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            hideBluetoothController();
        }

    };

    /**
     * Only the tap gesture is set up here. A confirmed single tap toggles the media controller,
     * but only in video mode, and it is always reported as consumed.
     */
    private void setupBluetoothView() {
        mGestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {

                        if (mIsVideoMode) {

                            if (mMediaPlayController.getVisibility() == View.GONE) {
                                showMediaController();
                            } else {
                                hideMediaController();
                            }
                        }


                        return true;
                    }
                });
    }

    /**
     * The unbond adapter is kept unless it is idle (STATE_NORMAL), so a discovery or pairing in
     * progress still has its list when the popup returns.
     */
    private void hideBluetoothController() {
        if (mBtController != null) {
            mBtController.dismiss();
            mBtController = null;

            if (mUnbondBluetoothDeviceAdapter != null
                    && UnbondBluetoothDeviceAdapter.STATE_NORMAL == mUnbondBluetoothDeviceAdapter.getState()) {
                mUnbondBluetoothDeviceAdapter = null;
            }
        }
    }



    /**
     * Removing before sending restarts the countdown, so the popup hides `time` ms after the
     * latest call and not after the first.
     */
    private void delayToHideBluetoothController(long time) {
        if (mHandler.hasMessages(MSG_HIDE_BLUETOOTH_CONTROLLER)) {
            mHandler.removeMessages(MSG_HIDE_BLUETOOTH_CONTROLLER);
        }
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_BLUETOOTH_CONTROLLER, time);
    }

    private void delayToHideBluetoothController(){
        delayToHideBluetoothController(HIDE_BLUETOOTH_CONTROLLER_TIMEOUT);
    }
    /**
     * Stores the display size in pixels. It sizes the mask view and the device popup.
     */
    private void getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    /**
     * True for a non-null, non-empty string. Whitespace counts as valid.
     */
    public boolean isValid(String value) {
        if (value != null && (!value.equals(""))) {
            return true;
        }
        return false;
    }

    /**
     * True only for values above zero, so 0 and negatives count as absent.
     */
    public boolean isExist(int value) {
        if (value > 0) {
            return true;
        }
        return false;
    }

    /**
     * The handler has to exist before AutoPlayVideoController, which receives it. The packet is
     * the shared instance from JYPenApi, not a copy built here.
     */
    public void init() {
        mBookCode = Config.getInstance(this).getBookCode();
        mLangCode = PenInformation.getInstance(this).getDefaultLanguageCode();

        mPacket = JYPenApi.getInstance().getPacket();
        mPlayList = new ArrayList<VideoInfo>();
        mHandler = new EventHandler();
        mAutoPlayController = new AutoPlayVideoController(mHandler);
        mHandler.postDelayed(newRun , 5000l);
    }

    /**
     * Background load of book data. It reads just the newly mounted path if one is set, otherwise
     * every non-system entry under /mnt and then the saved device paths. It posts
     * MESSAGE_LOAD_DONE with arg1 0 if any readAll returned more than 0, and -1 otherwise.
     */
    class LoaderThread extends Thread {

        @Override
        public void run() {
            long time = System.currentTimeMillis();
            mLoadDone = false;
            int result = -1;
            synchronized (mLock) {
                if (mScanfDevicePath != null) {
                    mHandler.sendEmptyMessage(MESSAGE_LOADING);
                    if (mPacket.readAll(mScanfDevicePath) > 0) {
                        result = 0;
                    }
                    mScanfDevicePath = null;
                } else {
                    mHandler.sendEmptyMessage(MESSAGE_LOADING);
                    String devicePaths = "";
                    File mnt = new File("/mnt");
                    // Entries under /mnt with these four names are skipped, and every other entry
                    // is read as a possible resource root.
                    final String[] filterFilenames = {"asec","obb","secure","shell"};
                    // for load media resource, skip the system mount points
                    for (final String filename : mnt.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            for (int i = 0; i < filterFilenames.length; i++) {
                                if(name.equals(filterFilenames[i])){
                                    return false;
                                }
                            }
                            return true;
                        }
                    })) {
                        // usbhost holds one directory per USB device, and each one's videoPen
                        // folder is read. If it cannot be listed it is skipped.
                        if (filename.equals("usbhost")) {
                            File usbhost = new File("/mnt/" + filename);
                            final File[] devices = usbhost.listFiles();
                            if (devices == null){
                                continue;
                            }
                            for (final File dev : devices) {
                                if (dev.isDirectory()) {
                                    String devPath = dev.getAbsolutePath() + "/videoPen";
                                    // Paths scanned so far are joined with ';' so the saved paths
                                    // below can be checked against them.
                                    if (devicePaths.length() > 0) {
                                        devicePaths +=  ";";
                                    }
                                    devicePaths += devPath;
                                    if (mPacket.readAll(devPath) > 0) {
                                        result = 0;
                                    }
                                }
                            }
                        } else {
                            if (devicePaths.length() > 0) {
                                devicePaths += ";";
                            }
                            devicePaths += "/mnt/" + filename;
                            if (mPacket.readAll("/mnt/" + filename) > 0) {
                                result = 0;
                            }
                        }
                    }

                    String preferDevicePaths = Config.getInstance(TalkingActivity.this).getDevicePaths();
                    Log.d(TAG, "prefer paths = " + preferDevicePaths);

                    // Saved paths not already scanned are read too. contains is a substring test,
                    // so a saved path such as /mnt/sd is skipped when /mnt/sdcard was scanned.
                    String[] ss = preferDevicePaths.split(";");
                    String preferDev = "";
                    for(String s : ss){
                        if (!devicePaths.contains(s)) {
                            preferDev = s;
                            if (mPacket.readAll(preferDev) > 0) {
                                result = 0;
                            }
                        }
                    }
                }
                mLoadDone = true;
                Log.v(TAG, "Load finish,spent " + (System.currentTimeMillis() - time) + "ms!");
            }

            // The handler gets arg1 0 when something loaded and -1 when nothing did. -1 makes it
            // show "no book data" three seconds later.
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_LOAD_DONE,
                        result, 0));
            }
            super.run();
        }
    }

    /**
     * Loads the auto-play list off the main thread, then replaces any pending MSG_AUTO_PLAY with a
     * single new one.
     */
    class AutoPlayLoaderThread extends Thread {

        @Override
        public void run() {
            mAutoPlayController.load();
            if (mHandler != null) {
                mHandler.removeMessages(MSG_AUTO_PLAY);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_AUTO_PLAY));
            }
            super.run();
        }

    }

    /**
     * Once the user has opened the scan, each return to the foreground starts a fresh 10-second LE
     * scan.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(beforeScan)
        {
            scanLeDevice(true);
        }
    }

    /**
     * A running classic discovery is cancelled whenever the activity stops being visible.
     */
    @Override
    protected void onStop() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        super.onStop();
        Log.e("", "activity stop");
    }

    /**
     * 播放指定读卡数据
     * @param code  读卡数据
     */
    public void handleCode(int code, int playStatus){
        // Routes one code. For pen "qudu", the two unchoose ranges play from the 23000 table and
        // return. Codes 65535 and -1 are ignored. A book code is saved and a language code becomes
        // current, each played with isBook true, and then play(false) also runs for every accepted
        // code. A content code with no book chosen brings up the choose-book prompt.
        LogUtil.e(TAG,"The code is "+code+",book code ="+mBookCode);
        SparseArray<SparseArray<VideoPenPacket.MediaItem>> codeBookMap = mPacket.getCodeMap().get(code);
        if(codeBookMap != null){
            // A loaded book's own code chooses it, kept for the next start.
            mBookCode = code;
            Config.getInstance(this).setBookCode(mBookCode);
        }
        // The unchoose ranges are tested before the 65535/-1 filter, so they are handled for
        // "qudu" pens whatever the current book.
        if ("qudu".equalsIgnoreCase(PenInformation.getInstance(this).getName())) {
            if ((code >= Constants.CODE_UNCHOOSE_START1 && code <= Constants.CODE_UNCHOOSE_END1)
                    || (code >= Constants.CODE_UNCHOOSE_START2 && code <= Constants.CODE_UNCHOOSE_END2)) {
                LogUtil.e(TAG, "qu du unchoose book code");
                play(true, code, playStatus);
                return;
            }
        }
        if ((code != 65535) && (code != -1)) {
            /*播放语言选择/图书选择/点读数据，并更新播放列表及编号*/
            if (PenInformation.getInstance(this).isBookCode(code)) {

                if (code != mBookCode) {
					/* save book code for next in */
                    mBookCode = code;
                    Config.getInstance(this).setBookCode(mBookCode);
                }
                play(true, code, playStatus);
            } else if (PenInformation.getInstance(this).isLanguageCode(code)) {
                mLangCode = code;
                play(true, code, playStatus);
            } else {
                // A content code with no book chosen yet only shows the choose-book prompt and
                // plays nothing.
                if  (mBookCode  == - 1) {
                    mNotificationView.handleNotifyAction(NotifyAction.ACTION_CHOOSE_BOOK);
                    return;
                }
            }
            // Runs for book and language codes as well, looking them up a second time in the
            // current book's own table.
            play(false, code, playStatus);
        }

    }

    /**
     * 根据当前的图书/语言标识编播放指定读卡数据
     * @param code 读卡数据
     */
    private void play(boolean isBook, final int code, final int playStatus) {

        // Any leftover loading dialog and on-screen message are cleared before the lookup, even
        // when nothing ends up playing.
        hideLoadingDialog();
        mNotificationView.handleNotifyAction(NotifyAction.ACTION_HIDE_MSG);

        // Nesting is book key, then language code, then content code, ending in a MediaItem. Any
        // missing level shows a notification and returns.
        SparseArray<SparseArray<SparseArray<VideoPenPacket.MediaItem>>> codeIndexMap = mPacket.getCodeMap();
        mImageUtil = null;
        if(codeIndexMap != null){
			/* 1.判断当前图书是否有播放资源数据 , 如果无资源数据和未装载设备界面提示 */
            SparseArray<SparseArray<VideoPenPacket.MediaItem>> bookMap = codeIndexMap.get(isBook ? 23000 : mBookCode);

            // isBook looks in the table stored under key 23000, and other codes look in the
            // current book. A missing table means no data for it has been loaded.
            if (bookMap == null) {
                mNotificationView
                        .handleNotifyAction(NotifyAction.ACTION_NO_BOOK_DATA);
                LogUtil.w("",
                        "------------ACTION_NO_BOOK_DATA----------------- "
                                + mBookCode);
                return;
            }
            if (PenInformation.getInstance(this).isBookCode(code)) {
                Config.getInstance(this).setBookCode(mBookCode);
            }
			/* 2.检查指定的播放语言是否正确 */
            SparseArray<VideoPenPacket.MediaItem> mediaMap = bookMap.get(mLangCode);
            // The book has no entry for the current language, so the code cannot be resolved and
            // "resource not found" is shown.
            if (mediaMap == null) {
                mNotificationView.handleNotifyAction(NotifyAction.ACTION_RESOURCE_NOT_FOUND);
                return;
            }
            /* 3.根据code在对应语言的数据集合中查找对应的播放资源列表 */
            final VideoPenPacket.MediaItem mediaItem = mediaMap.get(code);
            // Playback is posted to the main looper, so stopping and starting run after this
            // lookup returns. The first pass tries video and web resources, and only if it starts
            // nothing does the second pass handle images and audio.
            if (mediaItem != null) {
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
						/* 1.停止所有播放资源 */
                        stopSwf();
                        stopMusic();
                        stopVideo();
						/* 2.播放指定的数据资源 */
                        if(!playMedia(true, mediaItem, playStatus)){
                            playMedia(false, mediaItem, playStatus);
                        }
                    }
                });
            } else if (code != mBookCode && !PenInformation.getInstance(this).isBookCode(code)
                    && !PenInformation.getInstance(this).isLanguageCode(code)) {
                // An unknown content code, one that is neither the book nor a book or language
                // code, asks the user to choose a book.
                mNotificationView.handleNotifyAction(NotifyAction.ACTION_CHOOSE_BOOK);
                return;
            }
            // Only content codes are remembered, so repeat and previous/next never land on a book
            // or language code.
            if (!PenInformation.getInstance(this).isBookCode(code)
                    && !PenInformation.getInstance(this).isLanguageCode(code)) {
                mLastCode = code;
            }
        } else {
            mNotificationView
                    .handleNotifyAction(NotifyAction.ACTION_NO_BOOK_DATA);
        }
    }
	/* 构造下一播放列表 */
    private void createPlayList(String path, List<VideoPenPacket.ResourceItem> list){
        // Only video entries are kept, and all of them share the item's file path with their own
        // offset and length.
        mPlayList.clear();
        for(int i = 0; i < list.size(); i++){
            VideoPenPacket.ResourceItem item = list.get(i);
            if(item.type == VideoPenPacket.FILE_TYPE_VIDEO){    // video
                VideoInfo info = new VideoInfo();
                info.path = path;
                info.offset = item.offset;
                info.len = item.len;
                mPlayList.add(info);
            }
        }
    }

    /**
     * Flips between pause and play and keeps the controller's status in step. Outside video mode
     * it does nothing.
     */
    private void onPlayPause() {

        if (mIsVideoMode) {
            if (mVideoView.isPlaying()) {

                mMediaPlayController
                        .setPlayStatus(PlayStatus.STATE_PAUSE);
                mVideoView.pause();
            } else {
                mMediaPlayController.setPlayStatus(PlayStatus.STATE_PLAY);
                mVideoView.start();
            }
        }
    }

    /**
     * Steps back FFW_REW_OFFSET and stops at 0. From 10000 ms it goes to max(10000 - 15000, 0) =
     * 0.
     */
    private void onFastRewind() {

        if (mIsVideoMode) {
            int position = mVideoView.getCurrentPosition();

            position -= FFW_REW_OFFSET;

            if (position < 0) {
                position = 0;
            }
            mVideoView.seekTo(position);
            mMediaPlayController.setPlayStatus(PlayStatus.STATE_PLAY);
        }
    }

    /**
     * Steps forward and clamps to duration - 1. In a 60000 ms video, 50000 becomes 65000 and is
     * clamped to 59999.
     */
    private void onFastForward() {

        if (mIsVideoMode) {
            int position = mVideoView.getCurrentPosition();
            position += FFW_REW_OFFSET;

            if (position >= mVideoView.getDuration()) {
                position = mVideoView.getDuration() - 1;
            }

            mVideoView.seekTo(position);
            mMediaPlayController.setPlayStatus(PlayStatus.STATE_PLAY);
        }
    }
	/* 
	 * 根据播放类型播放指定的数据项
	 * 根据数据项路径和偏移播放指定资源
	 */
    private boolean playMedia(boolean isRecent, VideoPenPacket.MediaItem mi, int playStatus) {

        // True once any resource started or was otherwise handled. play runs the image/audio pass
        // only when the first pass returns false.
        boolean result = false;
        boolean isImage = false;    //针对当前code是否有图片资源

        // Resources are visited in list order. In the first pass the first matching one ends the
        // loop, and in the second pass every image and audio entry is applied.
        for (int i = 0; i < mi.resList.size(); i++) {
            VideoPenPacket.ResourceItem resItem = mi.resList.get(i);
            // First pass: an online plugin without a network shows a warning, a local plugin or a
            // non-media online URL loads in the web view, and a video or media URL plays in the
            // VideoView. Each of these sets result and breaks. Any other type continues to the
            // next resource.
            if(isRecent){
                // type 3: video, 4: flash, 5: web
                if(resItem.type == VideoPenPacket.FILE_TYPE_ONLINE_PLUGIN
                        && !NetUtils.isNetworkAvailable(TalkingActivity.this)){
                    mNotificationView.handleNotifyAction(NotifyAction.ACTION_WIFI_NOT_CONNECTED);
                }else if(resItem.type != VideoPenPacket.FILE_TYPE_VIDEO
                        && !(resItem.type == VideoPenPacket.FILE_TYPE_ONLINE_PLUGIN && FileUtil.isMediaUrl(mi.path)) ){
                    if(resItem.type == VideoPenPacket.FILE_TYPE_PLUGIN){
                        mWebViewClient.setOffset(resItem.offset);
                        mWebViewClient.setLen(resItem.len);
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1){    //4.2及以下
                            playSwf("file://" + mi.path);
                        }else{
                            mNotificationView.handleNotifyAction(NotifyAction.ACTION_FORMAT_NOT_SUPPORTED);
                        }
                    }else if(resItem.type == VideoPenPacket.FILE_TYPE_ONLINE_PLUGIN){
                        // An online plugin whose URL is not a media URL opens in the web view.
                        playSwf(mi.path);
                    }else{
                        continue;
                    }
                }else{
                    // The lock screen is lifted before a new video starts, unless a video is
                    // already playing over it.
                    if(!mVideoView.isPlaying()){
                        LogEx.v(TAG, "hide lock");
                        mMaskView.hideLock();
                    }
                    LogUtil.e(TAG, "path = " + mi.path + ",offset = " + resItem.offset + ",len=" + resItem.len);
                    // A local video plays its byte range of the file. A media URL streams the
                    // whole address and shows the loading dialog, which the buffering-end event or
                    // a cancel removes.
                    if(resItem.type == VideoPenPacket.FILE_TYPE_VIDEO){
                        if(mIsOnlineVideo){
                            mVideoView.setVisibility(View.GONE);
                            mVideoView.setVisibility(View.VISIBLE);
                        }
                        mIsOnlineVideo = false;
                        mVideoView.setVideoURI(Uri.parse(mi.path), resItem.offset, resItem.len);
                    }else{
                        mIsOnlineVideo = true;
                        showLoadingDialog();
                        mVideoView.setVideoURI(Uri.parse(mi.path));
                    }
                    mMediaPlayController.setPlayStatus(playStatus);
                    // The queue is rebuilt from the resources after this one. For [video A, image,
                    // video B] with A at index 0, the list becomes [video B].
                    mPlayList.clear();
                    mCurrentPlayIndex = 0;
                    if(i < mi.resList.size() - 1){
                        createPlayList(mi.path, mi.resList.subList(i + 1, mi.resList.size()));
                    }
                }
                result = true;
                break;
            }
            // Second pass: each image becomes the mask overlay, so the last image in the list
            // wins. Each audio entry is started from its byte range of the file.
            if (resItem.type == VideoPenPacket.FILE_TYPE_IMAGE) {    // image
                isImage = true;
                mImageUtil = new ImageUtil();
                mImageUtil.setPath(mi.path);
                mImageUtil.setOffset(resItem.offset);
                mImageUtil.setLen(resItem.len);
                mMaskView.setImageUtil(mImageUtil);
                mMaskView.showLock();

                result = true;
            } else if (resItem.type == VideoPenPacket.FILE_TYPE_AUDIO) {    // audio
                try {

                    // The player reads the audio slice from the open descriptor. The stream is
                    // closed in finally whether or not setDataSource throws.
                    FileInputStream in = new FileInputStream(mi.path);
                    mMusicPlayer = new MediaPlayer();
                    try {
                        mMusicPlayer.setDataSource(in.getFD(), resItem.offset, resItem.len);     // path  offset with file
                    } finally {
                        in.close();
                    }
                    // When the audio ends, the image overlay is cleared from the mask view.
                    mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mMaskView.setImageUtil(null);
                        }
                    });
                    // prepare is synchronous, so start follows immediately. Any IOException leaves
                    // result unchanged for this resource and is only logged.
                    mMusicPlayer.prepare();
                    mMusicPlayer.start();
                    result = true;
                } catch (IOException e) {

                    LogUtil.e(TAG,"Music play :"+e.toString());
                }
            }
        }

        // A second pass that found no image shows the lock screen, so no stale picture stays
        // behind audio or an empty result.
        if (!isRecent && !isImage) {
            mMaskView.showLock();
        }

        return result;
    }

    /**
     * The null checks make it callable when nothing is playing. The player is stopped only if it
     * is playing, but released in either case.
     */
    public void stopMusic(){
        if (mMusicPlayer != null) {
            if (mMusicPlayer.isPlaying()) {
                mMusicPlayer.stop();
            }
        }
        if (mMusicPlayer != null) {
            mMusicPlayer.release();
        }
        mMusicPlayer = null;
        // A player paused by onPause is gone, so onResume has nothing to restart.
        mIsMusicMode = false;
    }

    /**
     * Resets the view's player and leaves video mode. The controller and lock screen are left to
     * the caller.
     */
    public void stopVideo() {
        mVideoView.reset();
        mIsVideoMode = false;
    }

    /**
     * Links are dropped first, then the delayed handler messages that touch views, then players
     * and dialogs. Last, the four receivers from registerReceiver are removed; the GATT receiver
     * was already removed in onPause.
     */
    @Override
    protected void onDestroy() {
        if (mService != null) {
            mService.disconnect();
        }
        isSupportLe();
        if(mBluetoothLeService != null){
            mBluetoothLeService.disconnect();
        }
        mHandler.removeMessages(MSG_HIDE_CONTROLLER);
        mHandler.removeMessages(MSG_PROGRESS_CHANGED);
        mHandler.removeMessages(MSG_HIDE_BLUETOOTH_CONTROLLER);
        stopMusic();
        stopSwf();
        dismissLoadingDialog();
        dismissUpdateDialog();

        unregisterReceiver(mDiscoveryBroadcastReceiver);
        if (mNetworkStateReceiver != null) {
            unregisterReceiver(mNetworkStateReceiver);
        }
        if (mStorageReceiver != null) {
            unregisterReceiver(mStorageReceiver);
        }

        unregisterReceiver(playPauseBroadcast);
        super.onDestroy();

        // Listeners are removed after super.onDestroy, so a code arriving in between still reaches
        // handleCode.
        JYPenApi.getInstance().removeOnReceiveListener(receiveListener);
        JYPenApi.getInstance().setInVideoPenPage(false);
        JYPenApi.getInstance().deleteConnectCallback(connectCallback);

        mHandler.removeCallbacks(newRun);
    }

    Runnable newRun = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Every control in the popup restarts the 12-second hide timer. The scan button clears the
     * list before starting a scan and otherwise stops the current one.
     */
    @Override
    public void onClick(View v) {
        if(v == mBtImageView){
            openDeviceScan();
        }else if(v == mScanBtn){
            delayToHideBluetoothController();
            if(!mScanning){
                mLeDeviceAdapter.clear();
                mLeDeviceAdapter.notifyDataSetChanged();
                mNoneDeviceTextView.setVisibility(View.GONE);
            }
            scanLeDevice(!mScanning);
        }else if(v == mOpenBtSettingBtn){
            delayToHideBluetoothController();
            String text = mOpenBtSettingBtn.getText().toString();
            // The settings button's own text serves as its state: showing "search" starts
            // discovery over an emptied unbond list, and any other text switches back to the
            // paired list.
            if (getString(R.string.bluetooth_search_for_devices).equals(text)) {
                mOpenBtSettingBtn.setText(getString(R.string.bluetooth_Paired_devices));
                mTitleTextView.setText(getString(R.string.Touch_to_pair));
                mUnbondBluetoothDevices.clear();
                updateUnbondDeviceList();

                mBluetoothAdapter.startDiscovery();
            } else {
                mOpenBtSettingBtn.setText(getString(R.string.bluetooth_search_for_devices));
                mTitleTextView.setText(getString(R.string.select_device));
                updateDeviceList();
            }
        }else if(v == mReobtainDeviceBtn){
            delayToHideBluetoothController();
            updateDeviceList();
        }
    }

    /**
     * beforeScan is set first so onStart rescans later. With Bluetooth off, the enable request is
     * shown, and onActivityResult opens the list if the user agrees.
     */
    private void openDeviceScan() {
        beforeScan = true;
        if (mBluetoothAdapter.isEnabled()) { // 判断蓝牙是否打开
            if(isSupportLe()){
                openLeDevice();
                return;
            }else{
                // In classic mode, an unbond list that is still busy (not STATE_NORMAL) is shown
                // again; otherwise the paired list opens.
                if (mUnbondBluetoothDeviceAdapter != null && UnbondBluetoothDeviceAdapter.STATE_NORMAL != mUnbondBluetoothDeviceAdapter.getState()) {
                    updateUnbondDeviceList();
                    showBluetoothLayout();
                } else {
                    openDevice();
                }
            }

        } else {
            LogEx.v(TAG, "bluetooth isn't opened");
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        // Reached only on the classic and Bluetooth-off paths, because the BLE path returns after
        // openLeDevice.
        scanLeDevice(true);


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The position is checked against the LE adapter's row count on both paths, so a tap
        // beyond that count does nothing even in classic mode.
        if(mLeDeviceAdapter == null){
            mLeDeviceAdapter = new LeDeviceListAdapter(this);
        }
        Log.e("", "position "+position+" mLeDeviceAdapter.getCount() "+mLeDeviceAdapter.getCount());
        if(position >= 0 && position < mLeDeviceAdapter.getCount()){
            if(isSupportLe()){
                delayToHideBluetoothController();

                LeDeviceInfo item = (LeDeviceInfo)mLeDeviceAdapter.getItem(position);

                if(mCurrentLeDeviceIndex != -1){
                    LeDeviceInfo currentLeDevice = (LeDeviceInfo)mLeDeviceAdapter.getItem(mCurrentLeDeviceIndex);
                    // Tapping the row that is already current and connected does nothing.
                    // Otherwise the old row's status is cleared before the new one is marked.
                    if(item.getStatus().equals(getString(R.string.blue_connected)) && mCurrentLeDeviceIndex == position){
                        return;
                    }

                    if(currentLeDevice != null){
                        currentLeDevice.setStatus("");
                    }
                }

                mCurrentLeDeviceIndex = position;
                // Scanning stops before connecting, and the tapped row shows "connecting" until a
                // success, failure, timeout or invalid message updates it.
                scanLeDevice(false);        // 连接设备时禁止扫描设备

                item.setStatus(getString(R.string.blue_connecting));
                mLeDeviceAdapter.notifyDataSetChanged();

                bluetoothConnect(item.getMacAddr(), item.getName());
            }else{
                if(parent.getAdapter() instanceof BluetoothDeviceAdapter){
                    Log.e("", "if (parent.getAdapter() instanceof BluetoothDeviceAdapter)");
                    bluetoothConnect(((BluetoothDeviceAdapter.DeviceInfo) parent.getItemAtPosition(position)).mMacAddr,
                            ((BluetoothDeviceAdapter.DeviceInfo) parent.getItemAtPosition(position)).mName);
                }else if (parent.getAdapter() instanceof UnbondBluetoothDeviceAdapter) {
                    Log.e("", "if (parent.getAdapter() instanceof UnbondBluetoothDeviceAdapter");
                    UnbondBluetoothDeviceAdapter unbondBluetoothDeviceAdapter = (UnbondBluetoothDeviceAdapter) parent
                            .getAdapter();

                    // While a pairing is in progress, further taps only show a toast.
                    if (UnbondBluetoothDeviceAdapter.STATE_BOND_BONDING == unbondBluetoothDeviceAdapter.getState()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.bluetooth_pairing, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // Discovery is cancelled before bonding is requested.
                    if (mBluetoothAdapter.isDiscovering()) {
                        mBluetoothAdapter.cancelDiscovery();
                    }
                    try {
                        // createBond is called through reflection, and any failure is logged
                        // without telling the user.
                        BluetoothDevice.class.getMethod("createBond")
                                .invoke(parent.getItemAtPosition(position));
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * With BLE, a connect request that was accepted arms a 3-second failure message, which
     * MSG_CONNECT_BLE_SUCCESS cancels; a rejected request fails at once. In classic mode a new
     * transfer service connects behind a modal dialog, which the handler dismisses on success or
     * failure.
     */
    private void bluetoothConnect(String macAddr, String devName){
        if(isSupportLe()){
            if(mBluetoothLeService.connect(macAddr)){
                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_BLE_FAIL, CONNECT_BLE_TIMEOUT);
            }else{
                mHandler.sendEmptyMessage(MSG_CONNECT_BLE_FAIL);
            }
        }else{
            if (mService != null) {
                mService.disconnect();
            }
            mService = new BluetoothTransferService(mHandler,mBluetoothAdapter);
            mService.connect(macAddr);

            mConnectDialog = new ProgressDialog(this);
            mConnectDialog.setMessage(getString(R.string.connect_device, devName));
            mConnectDialog.setCancelable(false);
            mConnectDialog.show();
        }

        // Set on both paths before the outcome, so the success handlers can save this pair to
        // preferences.
        mCurrentDeviceMacAddr = macAddr;
        mCurrentDeviceName = devName;
    }

    /**
     * The old paired-device adapter is released before a new one is built from the Bluetooth
     * adapter, and the empty text follows the new row count.
     */
    private void updateDeviceList() {

        if (mPairedDevicesAdapter != null) {
            mPairedDevicesAdapter.release();
            mPairedDevicesAdapter = null;
        }
        mPairedDevicesAdapter = new BluetoothDeviceAdapter(this,
                mBluetoothAdapter);
        mDeviceListView.setAdapter(mPairedDevicesAdapter);

        mNoneDeviceTextView.setVisibility(mDeviceListView.getCount() > 0 ? View.GONE
                : View.VISIBLE);
    }

    private void openDevice() {
        updateDeviceList();
        showBluetoothLayout();
    }

    /**
     * Arms the hide timer, swaps the Bluetooth icon for the device list and plays the move
     * animation on the list.
     */
    private void showBluetoothLayout(){
        delayToHideBluetoothController();
        mBtImageView.setVisibility(View.GONE);
        mBtListLayout.setVisibility(View.VISIBLE);
        mBtListLayout.startAnimation(AnimationUtils.loadAnimation(this,
                R.anim.move));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable-Bluetooth request is handled. A refusal shows a toast and does not open
        // the list.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                if(isSupportLe()){
                    openLeDevice();
                }else{
                    openDevice();
                }
            } else {
                Log.w(TAG, "BT not enabled");

                Toast.makeText(this, "Bluetooth hasn't been opened!", Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector gets the event first, and the default handling runs only if it does
        // not consume it.
        boolean result = mGestureDetector.onTouchEvent(event);

        if (!result) {
            result = super.onTouchEvent(event);
        }

        return result;
    }



    /**
     * Skips a null dialog and does nothing while the activity is finishing.
     */
    private void dismissDialog(ProgressDialog dialog) {
        if (dialog == null || TalkingActivity.this.isFinishing()) {
            return;
        }
        dialog.dismiss();
    }

    /**
     * The GATT receiver stops here. A playing video is paused and flagged for resume; otherwise a
     * playing music player is paused and flagged.
     */
    @Override
    protected void onPause() {
        if(broadcastGattUpdate != null) {
            unregisterReceiver(broadcastGattUpdate);
        }
        if (mVideoView.isPlaying()) {
            mIsResumeToPause = true;
            mVideoView.pause();
        } else if (mMusicPlayer != null) {
            if (mMusicPlayer.isPlaying()) {
                mMusicPlayer.pause();
                mIsMusicMode = true;
            }
        }
        super.onPause();
    }


    /**
     * Mirrors onPause: it registers the GATT receiver, resumes whichever player was paused, and
     * otherwise puts back the image overlay and lock screen. A pending start code plays after
     * super.onResume.
     */
    @Override
    protected void onResume() {
        if(broadcastGattUpdate != null){
            registerAppReceiver(broadcastGattUpdate, makeGattUpdateIntentFilter());
        }



        if (mIsResumeToPause) {
            mVideoView.start();
            mIsResumeToPause = false;
        } else {
            if (mIsMusicMode) {
                mMusicPlayer.start();
                mIsMusicMode = false;
            }
            if (mImageUtil != null) {
                mMaskView.setImageUtil(mImageUtil);
            }
            mMaskView.showLock();
        }
        super.onResume();
        if(startCode!=0) {
            handleCode(startCode, 0);
            startCode = 0;
        }
    }

    private void showMediaController() {
        mMediaPlayController.setPlayStatus(mMediaPlayController.getPlayStatus());
    }

    private void hideMediaController() {
        mMediaPlayController.hide();
    }

    /**
     * Converts ms to HH:MM:SS. For 3725000 ms: 3725 s, s = 5, m = 62, h = 1, m = 2, giving
     * "01:02:05".
     */
    private String getTimeFormat(int time) {
        time = time / 1000;
        int s = time % 60;
        int m = time / 60;
        int h = m / 60;
        m = m % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Handled keys are consumed and the rest go to the default handling. The volume keys post arg1
     * 1 or -1 with arg2 1, which the handler reads as one step up or down.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            result = true;
            onPlayPause();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {   // 音量增
            result = true;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_VOLUME_ADJUST, 1, 1));
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // 音量减
            result = true;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_VOLUME_ADJUST, -1, 1));
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {  // 前翻
            result = true;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PLAY_PREV, 0, 0));
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { // 后翻
            result = true;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PLAY_NEXT, 0, 0));
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            result = true;
            onFastForward();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            result = true;
            onFastRewind();
        } else{

            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(final int code, KeyEvent event) {
        // Every key-up code is offered to the auto-play controller first, whatever the device.
        mAutoPlayController.put(code);
        boolean result = false;
        // Only key-ups from one USB input device with a specific name are posted to the key
        // decoder and consumed. getDevice can be null, which is checked first.
        if(event.getDevice() != null && event.getDevice().getName().equals("SONiX USB Device")){

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWirelessPenKey.put(PenInformation.getInstance(TalkingActivity.this), code);
                }
            });

            result = true;
        }else{
            result = super.onKeyUp(code, event);
        }
        return result;
    }

    /**
     * Created in init on the main thread, so every case below runs on the UI thread and may touch
     * views.
     */
    class EventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // In debug mode it plays the current code now and schedules itself with code + 1
                // thirty seconds later.
                case MSG_SIMULATOR: {
			/*
			 * for quick test playaction & volumeadjust or discovery/connect
			 */
                    if(DEBUG){
                        int code = msg.arg1;
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_HANDLE_EVENT, code,msg.arg2));
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SIMULATOR, code + 1, 0),
                                30000);
                    }
                    break;
                }
                // Two bytes in little-endian order: {0x34, 0x12} gives (0x12 << 8) + 0x34 = 0x1234
                // = 4660.
                case MSG_READ_FROM_VP: {
                    byte[] bytes = (byte[]) msg.obj;
                    String hex = Integer.toHexString(bytes[1] & 0xFF) + " " + Integer.toHexString(bytes[0] & 0xFF);
                    int code = ((bytes[1] << 8) & 0xFF00) + (bytes[0] & 0xFF);
                    LogEx.v(TAG, "Get from video pen:" + hex + ",dex=" + code);
                    handleCode(code, 0);
                    break;
                }
                // The device pair is saved for later reconnects, the dialog and popup close, and
                // the service starts transferring data.
                case MSG_CONNECT_VP_SUCCESS: {
                    String[] device = (String[]) msg.obj;
                    SharedPreferences.Editor editor = mSharedPre.edit();
                    editor.putString(SHARED_MACADDR, device[0]);
                    editor.putString(SHARED_DEVNAME, device[1]);
                    editor.commit();
                    dismissDialog(mConnectDialog);
                    Toast.makeText(TalkingActivity.this,
                            "Connect bluetooth device " + mCurrentDeviceName + " success!", Toast.LENGTH_SHORT)
                            .show();
                    hideBluetoothController();
                    mService.transfer();
                    break;
                }
                case MSG_CONNECT_VP_FAIL: {
                    dismissDialog(mConnectDialog);
                    Toast.makeText(TalkingActivity.this,
                            "Connect bluetooth device " + mCurrentDeviceName + " fail!", Toast.LENGTH_SHORT)
                            .show();
                    mService.disconnect();
                    break;
                }
                case MSG_DEVICE_FOUND: {
                    mNotificationView.handleNotifyAction(NotifyAction.ACTION_DEVICE_FOUND);
                    break;
                }
                case MSG_CONNECT_BLE_FAIL:
                    // Also removes any timeout copy still pending. The row update is skipped when
                    // the adapter is missing or has no item at the current index.
                    removeMessages(MSG_CONNECT_BLE_FAIL);

                    if(mLeDeviceAdapter == null || mLeDeviceAdapter.getItem(mCurrentLeDeviceIndex) == null){
                        break;
                    }

                    ((LeDeviceInfo)mLeDeviceAdapter.getItem(mCurrentLeDeviceIndex)).setStatus(getString(R.string.blue_connect_fail));
                    mLeDeviceAdapter.notifyDataSetChanged();
                    break;
                case MSG_CONNECT_BLE_SUCCESS: {
                    // Cancels the 3-second timeout and saves the current device as the one to
                    // reconnect to. The popup closes 500 ms later.
                    mHandler.removeMessages(MSG_CONNECT_BLE_FAIL);

                    SharedPreferences.Editor editor = mSharedPre.edit();
                    editor.putString(SHARED_MACADDR, mCurrentDeviceMacAddr);
                    editor.putString(SHARED_DEVNAME, mCurrentDeviceName);
                    editor.commit();

                    if (mLeDeviceAdapter == null)
                        break;
                    ((LeDeviceInfo)mLeDeviceAdapter.getItem(mCurrentLeDeviceIndex)).setStatus(getString(R.string.blue_connected));
                    mLeDeviceAdapter.notifyDataSetChanged();

                    delayToHideBluetoothController(500l);
                    break;
                }
                case MSG_BLE_INVALID:
                    // No data characteristic was found, so the timeout is cancelled and the
                    // current row is marked invalid.
                    mHandler.removeMessages(MSG_CONNECT_BLE_FAIL);
                    ((LeDeviceInfo)mLeDeviceAdapter.getItem(mCurrentLeDeviceIndex)).setStatus(getString(R.string.blue_invalid));
                    mLeDeviceAdapter.notifyDataSetChanged();
                    break;

                case MESSAGE_HANDLE_EVENT: {
                    int data = 0;
                    // arg2 == 1 swaps the two low bytes: 0x3412 becomes 0x1200 + 0x34 = 0x1234.
                    if (msg.arg2 == 1) {
                        data = (((msg.arg1 << 8)) & 0xFF00)
                                + (((msg.arg1 >> 8)) & 0xFF);
                    } else {
                        data = msg.arg1;
                    }
                    Logger.d(TAG, "MESSAGE_HANDLE_EVENT - " + data);
                    handleCode(data, PlayStatus.STATE_PLAY);
                    break;
                }
                case MSG_LOW_BATTERY_REMIND: {
                    mNotificationView
                            .handleNotifyAction(NotifyAction.ACTION_LOW_BATTERY);
                    break;
                }
                case MESSAGE_LOAD_DONE: {
                    // arg1 0 reports a finished load at once. Any other value shows "no book data"
                    // after 3 seconds.
                    if (msg.arg1 == 0) {
                        mNotificationView.handleNotifyAction(NotifyAction.ACTION_LOAD_DATA_DONE);
                    } else {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mNotificationView
                                        .handleNotifyAction(NotifyAction.ACTION_NO_BOOK_DATA);
                            }
                        }, 3000);
                    }
                    break;
                }
                case MSG_VOLUME_ADJUST: {
                     // Only arg1 == 1 counts as an increase, so -1 from the volume-down key means
                     // decrease. arg2 == 1 steps the volume; any other value jumps to the next
                     // volume.
                     boolean increase = msg.arg1 == 1 ? true : false;
                    boolean isStep = msg.arg2 == 1 ? true : false;
                    if (isStep) {
                        mVolumeBar.adjustVolume(increase);
                    } else {
                        mVolumeBar.setNextVolume();
                    }
                    break;
                }
                case MESSAGE_LOADING: {
                    mNotificationView.handleNotifyAction(NotifyAction.ACTION_DATA_LOADING);
                    break;
                }
                case MSG_AUTO_PLAY: {

                    // Plays the auto-play entry at the controller's current index, lifting the
                    // lock unless a video is already playing. An empty or missing list does
                    // nothing.
                    String[] list = mAutoPlayController.getPlayList();
                    if(list != null && list.length>0){
                        int index = mAutoPlayController.getCurrentIndex();
                        if(!mVideoView.isPlaying()){

                            mMaskView.hideLock();
                        }
                        mVideoView.setVideoURI(Uri.parse(list[index]));
                        mMediaPlayController.setPlayStatus(PlayStatus.STATE_PLAY);
                    }
                    break;
                }
                case MSG_AUTO_PLAY_END:
                case MSG_PLAY_STOP:{
                    stopVideo();
                    mMaskView.showLock();
                    break;
                }
                case MSG_AUTO_PLAY_START:{
                    new AutoPlayLoaderThread().start();
                    break;
                }
                case MSG_PLAY_PAUSE_VIDEO:{
                    Logger.d(TAG, "liwen media controller MSG_PLAY_PAUSE_VIDEO");
                    onPlayPause();
                    break;
                }
                case MSG_PLAY_REPEAT: {
                    // In video mode, repeat restarts the current video from 0. Otherwise it
                    // replays mLastCode, and handleCode ignores a -1 there.
                    if (mIsVideoMode) {
                        mMediaPlayController.setPlayStatus(PlayStatus.STATE_REPEAT);
                        if (!mVideoView.isPlaying()) {
                            mVideoView.start();
                        }
                        mVideoView.seekTo(0);
                    } else {
                        handleCode(mLastCode, PlayStatus.STATE_REPEAT);
                    }
                    break;
                }
                case MSG_PLAY_NEXT:    // 后翻
                case MSG_PLAY_PREV: {    // 前翻
                    // -1 means no neighbour exists, so nothing plays. Otherwise the code plays
                    // with the rewind or forward status.
                    int nextCode = findNextCode(msg.what == MSG_PLAY_PREV);
                    if (nextCode != -1) {
                        handleCode(nextCode, (msg.what == MSG_PLAY_PREV) ? PlayStatus.STATE_FAST_REWIND
                                : PlayStatus.STATE_FAST_FORWARD);
                    }
                    break;
                }
                /*
                    MsgType:msg.what, Motion:msg.arg1;
                 */
                case MSG_KEY_HOLD:{
                    // arg1 0 hides the hold indicator, and any other value shows it with its
                    // animation.
                    boolean close = msg.arg1 == 0;
                    if(close){
                        hideHoldView();
                    }else{
                        showHoldView();
                    }
                    break;
                }
                case MSG_DOWNLOAD_PROGRESS_CHANGED: {
                    if (mUpgradeService != null) {
                        try {
                            int progress = 0;

                            // Progress is the downloaded share of the total in percent: 512 of
                            // 2048 gives 25. A total of 0 shows 0. The loop posts itself every 100
                            // ms and stops after a RemoteException or once the service is null.
                            if (mUpgradeService.getTotalSize() != 0) {
                                progress = (int) ((mUpgradeService.getDownloadedSize() * 1.0f) / mUpgradeService
                                        .getTotalSize() * 100);
                            }
                            if (mDownloadDialog != null) {
                                mDownloadDialog.getBuilder().getProgressBar()
                                        .setProgress(progress);
                                mDownloadDialog.getBuilder().getPercentView()
                                        .setText(progress + "%");
                            }
                            mHandler.sendEmptyMessageDelayed(
                                    MSG_DOWNLOAD_PROGRESS_CHANGED, 100);
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                    break;
                }
                case MSG_SET_VOLUME:
                    mVolumeBar.setVolume(msg.arg1);
                    break;
                case MSG_FINISHED_DISCOVERY:
                    // Runs 1500 ms after discovery ends: it re-enables the buttons and returns the
                    // unbond adapter to STATE_NORMAL with the spinner hidden.
                    setButtonEnable(true);
                    if(mUnbondBluetoothDeviceAdapter != null){
                        mUnbondBluetoothDeviceAdapter.setState(UnbondBluetoothDeviceAdapter.STATE_NORMAL);
                        mBtSearchProgressBar.setVisibility(View.GONE);
                    }
                    break;
                case MSG_PROGRESS_CHANGED:
                    // One tick of the progress loop: it copies the position to the bar and the
                    // time label, then reposts itself after UPDATE_PROGRESS_TIME.
                    int position = mVideoView.getCurrentPosition();
                    mMediaPlayController.setProgress(position);
                    mMediaPlayController.setCurrentTime(getTimeFormat(position));
                    sendEmptyMessageDelayed(MSG_PROGRESS_CHANGED, UPDATE_PROGRESS_TIME);
                    break;
                case MSG_MUTE_VOLUME:
                    // Toggles between muted and the volume before muting.
                    if(mVolumeBar.isMute()){
                        mVolumeBar.restoreMute();
                    }else{
                        mVolumeBar.muteVolume();
                    }
                    break;
                case MSG_SHOW_LOADING_DIALOG:
                    showLoadingDialog();
                    break;
                case MSG_HIDE_LOADING_DIALOG:
                    hideLoadingDialog();
                    break;
                case MSG_HIDE_BLUETOOTH_CONTROLLER:
                    hideBluetoothController();
                    break;
                case MSG_TYPE_DEVICE_PLUGIN:
                case MSG_TYPE_DEVICE_PLUGOUT:
                case MSG_HIDE_CONTROLLER:
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Loads the path or URL into the web view and makes it visible over the video.
     */
    private void playSwf(String path) {
        mWebView.loadUrl(path);
        mWebView.setVisibility(View.VISIBLE);
    }

    /**
     * The byte range is reset to 0 and a blank page is loaded, so the earlier content stops while
     * the view is hidden.
     */
    private void stopSwf() {
        mWebViewClient.setOffset(0);
        mWebViewClient.setLen(0);
        mWebView.setVisibility(View.GONE);
        Log.w("", "stop swf player.");
        mWebView.loadUrl("about:blank");
    }

    /**
     * Looks for mLastCode in the current book's ordered code list for the current language. For
     * [101, 102, 103], previous from 102 gives 101, next from 103 compares 2 < 2 and returns -1,
     * and a code not in the list also gives -1.
     */
    private int findNextCode(boolean isRewind) {
        int code = -1;
        SparseArray<SparseArray<List<Integer>>> codeIndexMap = mPacket
                .getCodeIndexMap();

        if (codeIndexMap != null) {
            SparseArray<List<Integer>> bookIndexMap = codeIndexMap.get(mBookCode);
            if (bookIndexMap != null) {
                List<Integer> langIndexList = bookIndexMap.get(mLangCode);

                int count = langIndexList != null ? langIndexList.size() : 0;

                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        if (mLastCode == langIndexList.get(i)) {
                            if (isRewind && i > 0) {
                                code = langIndexList.get(--i);
                            } else if (!isRewind && i < --count) {
                                code = langIndexList.get(++i);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return code;
    }

    private void initHoldView(){
        mHoldView = (ImageView)findViewById(R.id.hold_view);
    }

    /**
     * Shows the hold indicator. The scale animation plays only on API 11 and above.
     */
    private void showHoldView(){
        mHoldView.setVisibility(View.VISIBLE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            AnimatorSet animator = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.scale);
            animator.setTarget(mHoldView);
            animator.start();
        }
    }

    private void hideHoldView(){
        mHoldView.setVisibility(View.GONE);
    }

    /**
     * Keys pressed while the dialog is up are passed to the activity, so pen and remote keys still
     * work. Cancelling the dialog abandons the video.
     */
    private void initLoadingDialog(){
        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setMessage(getString(R.string.loading_url));
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return TalkingActivity.this.dispatchKeyEvent(event);
            }
        });

        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mVideoView.reset();
                playComplete();
            }
        });
    }

    /**
     * hide keeps the dialog for reuse on the next buffering event. dismiss runs only from
     * onDestroy.
     */
    private void showLoadingDialog(){
        mLoadingDialog.show();
    }

    private void hideLoadingDialog(){
        mLoadingDialog.hide();
    }

    private void dismissLoadingDialog() {
        mLoadingDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /*******************************for update app function *******************************/

    private UpdateAppDialog mUpdateDialog = null;
    private DownloadDialog mDownloadDialog = null;

    /**
     * The positive button only closes the dialog. The other one starts the download, starts the
     * progress loop and posts the swap from the update dialog to the download dialog.
     */
    private void initUpdateDialog() {
        mUpdateDialog = new UpdateAppDialog.Builder(this)
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setNegativeButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mUpgradeService != null) {
                            try {
                                mUpgradeService.download(mAppDownloadUrl,
                                        Constants.APK_SAVE_PATH);
                                mHandler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS_CHANGED);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissUpdateDialog();
                                        showDownloadDialog();
                                    }
                                });
                            } catch (RemoteException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    }
                }).create();

    }

    // 显示软件更新对话框
    private void showUpdateDialog() {
        // Shows the dialog only if it exists and is not already showing, so repeated calls do
        // nothing.
        if (mUpdateDialog != null && !mUpdateDialog.isShowing()) {
            mUpdateDialog.show();
        }
    }

    /**
     * The dialog is set to null after dismissal, so it must be built again before it can be shown.
     */
    private void dismissUpdateDialog() {
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
            mUpdateDialog = null;
        }
    }

    // 初始化软件下载对话框
    private void initDownloadDialog() {
        // Cancel and exit share one listener: it stops the download and closes the dialog, but
        // only while the upgrade service is bound.
        DialogInterface.OnClickListener cancelOrExitListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mUpgradeService != null) {
                    try {
                        mUpgradeService.stopDownload();
                        dismissDownloadDialog();
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        };
        mDownloadDialog = new DownloadDialog.Builder(this)
                .setRedownloadButtonListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a network, redownload only changes the message. Otherwise it
                        // switches the layout, restarts the download and the progress loop.
                        try {
                            if (!NetUtils
                                    .isNetworkAvailable(TalkingActivity.this)) {
                                mDownloadDialog.getBuilder().getMessageView()
                                        .setText(R.string.network_not_connected);
                                return;
                            }
                            mDownloadDialog.getBuilder().switchLayout(false);
                            mDownloadDialog.getBuilder().getMessageView()
                                    .setText(R.string.downloading_message);
                            if (mUpgradeService != null) {
                                mUpgradeService.download(mAppDownloadUrl,
                                        Constants.APK_SAVE_PATH);
                            }
                            mHandler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS_CHANGED);
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }).setCancelButtonListener(cancelOrExitListener)
                .setExitButtonListener(cancelOrExitListener).create();
    }

    private void showDownloadDialog() {
        if (mDownloadDialog != null && !mDownloadDialog.isShowing()) {
            mDownloadDialog.show();
        }
    }

    /**
     * Nulls the field after dismissal, which also stops the progress loop from updating a closed
     * dialog.
     */
    private void dismissDownloadDialog() {
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
            mDownloadDialog = null;
        }
    }

    //安装新版本
    private void installNewVersion(String path) {
        // Opens the downloaded APK with a view intent and the package archive MIME type. A missing
        // file or a missing installer ends quietly apart from a log entry.
        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Compares the downloaded APK's versionCode with the installed one. Installed 12 with archive
     * 13 starts the install; an archive at 12 or lower is deleted.
     */
    private void checkNewVersion() {
        final String apkPath = Constants.APK_SAVE_PATH;
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            return;
        }
        try {
            int currentVersionCode = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;
            PackageInfo apkInfo = getPackageManager().getPackageArchiveInfo(
                    apkPath, PackageManager.GET_ACTIVITIES);
            if (apkInfo == null) {
                return;
            }

            int versionCode = apkInfo.versionCode;
            if (versionCode > currentVersionCode) {
                mCheckVersion = false;

                // 安装apk
                installNewVersion(apkPath);
            } else {
                apkFile.delete();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Codes from JYPenApi are played with status 0.
     */
    JYPenApi.OnReceiveListener receiveListener = new JYPenApi.OnReceiveListener() {
        @Override
        public void onReceive(int code) {
            handleCode(code, 0);
        }
    };

    /**
     * A connection failure or disconnect reported by JYPenApi finishes this activity. A success
     * changes nothing here.
     */
    private IConnectCallback connectCallback = new IConnectCallback() {
        @Override
        public void onConnectSuccess(BluetoothGatt mbGatt, int status) {

        }

        @Override
        public void onConnectFailure(BleException bleException) {
            finish();
        }

        @Override
        public void onDisconnect() {
            finish();
        }
    };
}
