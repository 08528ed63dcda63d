/*
 * Home screen that shows the signed-in user's name and avatar, the bound device's online state and
 * battery level, a horizontal banner list and the Bluetooth connection label, and sends button
 * taps to other navigation destinations. onCreateView builds the views and fills them from values
 * already held by the JYPenHttpApi and JYPenApi singletons, or starts asynchronous requests whose
 * callbacks do nothing once getActivity() is null. onCreate registers with EventBus and adds a
 * connect callback; onDestroy removes both and stops the BLE scan, so these calls must stay
 * paired. onResume checks the refresh token, opens or reuses the activity's web socket and asks
 * the device for its sd, lock and power info. BLE scan results are matched against a saved
 * address, and a connect is put off while another connect is in progress.
 */
package com.obradex.talkingpen.ui.home;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.Config;
import com.obradex.talkingpen.JWebSocketClientService;
import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.ble.baseble.ViseBluetooth;
import com.obradex.talkingpen.ble.baseble.callback.IConnectCallback;
import com.obradex.talkingpen.ble.baseble.common.State;
import com.obradex.talkingpen.ble.baseble.exception.BleException;
import com.obradex.talkingpen.ble.baseble.utils.BleUtil;
import com.obradex.talkingpen.http.DeviceInfo;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.http.UserInfo;
import com.obradex.talkingpen.obj.AppAds;
import com.obradex.talkingpen.obj.AppAdsIndex;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.MsgEvent;
import com.obradex.talkingpen.obj.SocketPacket;
import com.obradex.talkingpen.ui.dialog.BluetoothConnectDialog;
import com.obradex.talkingpen.util.DemoUtils;
import com.obradex.talkingpen.util.MyConfig;
import com.obradex.talkingpen.util.view.CirclePageIndicator;
import com.obradex.talkingpen.util.view.HorizontalListView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Implements OnClickListener so that one onClick switch serves the five buttons and the
 * connect_status label registered in onCreateView.
 */
public class HomeFragment extends Fragment implements View.OnClickListener{
    private TextView connect_status,person_name,battery_status,device_status;
    private View root;
    private MyAdapter adapter;
    private HorizontalListView listView;
    private CirclePageIndicator circle_list;
    private ImageView user_ima;
    /**
     * Banner data read by MyAdapter and by the item click listener; while it is null, getCount
     * returns 0 and clicks are ignored.
     */
    private AppAdsIndex adsIndex = null;
    private Handler handler = new Handler();
    /**
     * Address that a scan result must equal before a connect is started.
     */
    private String saveBluetoothAdd = null;
    /**
     * Makes scanBluetooth ask the user to enable Bluetooth at most once per fragment instance.
     */
    private boolean isCheckPermission = false;
    /**
     * Runnable form of checkBluetoothPermission, so the check can be posted on handler.
     */
    private Runnable delayCheckPermission = new Runnable() {
        @Override
        public void run() {
            checkBluetoothPermission();
        }
    };
    /**
     * Request code passed to requestPermissions and compared again in doNext.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;
    /**
     * Makes checkBluetoothPermission request the location permission at most once per fragment
     * instance.
     */
    private boolean checkLocationPermission = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the root field as well, because onResume needs a view to find the NavController.
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        this.root = root;
        listView = (HorizontalListView) root.findViewById(R.id.page_list);
        root.findViewById(R.id.add_device_btn).setOnClickListener(this);
        root.findViewById(R.id.book_download_btn).setOnClickListener(this);
        root.findViewById(R.id.file_management_btn).setOnClickListener(this);
        root.findViewById(R.id.user_ima).setOnClickListener(this);
        root.findViewById(R.id.learning_report_btn).setOnClickListener(this);
        this.connect_status = (TextView) root.findViewById(R.id.connect_status);
        this.connect_status.setOnClickListener(this);
        this.user_ima = (ImageView) root.findViewById(R.id.user_ima);
        this.person_name = (TextView) root.findViewById(R.id.person_name);
        this.battery_status = (TextView) root.findViewById(R.id.battery_status);
        this.device_status = (TextView) root.findViewById(R.id.device_status);
        circle_list = (CirclePageIndicator) root.findViewById(R.id.circle_list);
        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Ignores the click when no ads are loaded or when the index is past the end of
                // the list.
                if(adsIndex == null || adsIndex.getAds() == null || adsIndex.getAds().size() <= i){
                    return;
                }
                AppAds ads = adsIndex.getAds().get(i);
                // Only ads with method 1 open the web view with the ad's URL; a click on any other
                // ad does nothing.
                if(ads.getMethod() == 1 ){
                    Bundle bundle = new Bundle();
                    bundle.putString("url",ads.getUrl());
                    Navigation.findNavController(view).navigate(R.id.navigation_web_view,bundle,MyConfig.options);
                }
            }
        });
        circle_list.setViewPager(listView);

        // A uid of 0 is taken to mean user info has not been loaded yet, so it is fetched;
        // otherwise the cached info is shown at once.
        if(JYPenHttpApi.getInstance().getUserInfo().getUid() == 0 ){
            JYPenHttpApi.getInstance().getInfo(new DirectApCallBack() {
                @Override
                public void onSuccess(Object o) {
                    // The reply can arrive after the fragment has left its activity, and then
                    // there are no views worth updating.
                    if(getActivity() == null){
                        return;
                    }
                    if(o instanceof UserInfo){
                        UserInfo info = (UserInfo) o;
                        updatePersonStatus(info);
                    }
                }
            });
        } else {
            updatePersonStatus(JYPenHttpApi.getInstance().getUserInfo());
        }

        // A device id of -1 means device info has not been fetched yet.
        if(JYPenHttpApi.getInstance().getDeviceInfo().getDeviceId() == -1){
            getDeviceInfo();
        } else {
            updateDeviceStatus();
        }
        getAppAds();
        showBluetoothConnectStatus();
        return root;
    }
    private void getDeviceInfo(){
        // The callback does not read the returned DeviceInfo; updateDeviceStatus reads the device
        // info held by JYPenApi instead.
        JYPenHttpApi.getInstance().deviceInfo(new DirectApCallBack() {
            @Override
            public void onSuccess(Object o) {
                if(getActivity() == null){
                    return;
                }
                if(o instanceof DeviceInfo){
                    DeviceInfo device = (DeviceInfo) o;
                    // A nonzero error number leaves the device views as they are.
                    if(device.getErrNo() != 0){
                        return;
                    }
                    updateDeviceStatus();
                }
            }
        });
    }
    private void getAppAds(){
        // Tries the in-memory index held by JYPenApi first; a network request is made only when
        // that is null.
        adsIndex = JYPenApi.getInstance().getAdsIndex();
        if(adsIndex == null) {
            JYPenHttpApi.getInstance().getAppAds(0, new DirectApCallBack() {
                @Override
                public void onSuccess(Object o) {
                    if(getActivity() == null){
                        return;
                    }
                    if(o instanceof AppAdsIndex){
                        AppAdsIndex adsIndex = (AppAdsIndex) o;
                        JYPenApi.getInstance().setAdsIndex(adsIndex);
                        // When isSaveHashMark returns true, the response is only cached in
                        // JYPenApi. Otherwise it is written with savePacket and shown at once.
                        boolean isLoad = adsIndex.isSaveHashMark(getActivity());
                        if(!isLoad){
                            adsIndex.savePacket(getActivity());
                            HomeFragment.this.adsIndex = adsIndex;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
        // Runs in both branches, right after any request is started, so the list is first filled
        // from AppAdsIndex.getInstance. This replaces the in-memory index read above, and the
        // network reply may replace it later.
        adsIndex = AppAdsIndex.getInstance(getActivity());
        adapter.notifyDataSetChanged();
    }
    /**
     * Picks the label text and its top icon from JYPenApi.isConnect; callers include
     * connectCallback and onCreateView.
     */
    private void showBluetoothConnectStatus(){
        if(getActivity() == null){
            return;
        }
        Drawable img = null;
        if(JYPenApi.getInstance().isConnect()) {
            this.connect_status.setText(R.string.connected);
            img = getActivity().getResources().getDrawable(R.mipmap.icon_bluetooth_connected);
        }
        else {
            this.connect_status.setText(R.string.disconnect);
            img = getActivity().getResources().getDrawable(R.mipmap.icon_bluetooth_disconnect);
        }
        // setCompoundDrawables draws nothing without explicit bounds, so the icon is given a 120
        // by 120 pixel box.
        img.setBounds(0, 0, 120, 120);
        this.connect_status.setCompoundDrawables(null,img,null,null);
    }
    /**
     * Each connect outcome (success, failure or disconnect) only redraws the label. The callback
     * is added in onCreate and removed in onDestroy.
     */
    private IConnectCallback connectCallback = new IConnectCallback() {
        @Override
        public void onConnectSuccess(BluetoothGatt gatt, int status) {
            showBluetoothConnectStatus();
        }

        @Override
        public void onConnectFailure(BleException exception) {
            showBluetoothConnectStatus();
        }

        @Override
        public void onDisconnect() {
            showBluetoothConnectStatus();
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister and deleteConnectCallback calls in onDestroy, so the fragment
        // stops getting events once it is destroyed.
        EventBus.getDefault().register(this);
        JYPenApi.getInstance().addConnectCallback(connectCallback);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        JYPenApi.getInstance().deleteConnectCallback(connectCallback);
        // Stops the scan so scanCallback does not go on firing for a destroyed fragment.
        ViseBluetooth.getInstance().stopLeScan(scanCallback);
    }
    @Override
    public void onResume() {
        super.onResume();
        // The Bluetooth label is shown only while the video flag in Config is on.
        if (Config.getInstance().isVideoOn()){
            this.connect_status.setVisibility(View.VISIBLE);
        }else {
            this.connect_status.setVisibility(View.GONE);
        }
        // An invalid refresh token sends the user to login selection, but the rest of onResume
        // still runs.
        if(!JYPenHttpApi.getInstance().isFreshTokenValid()){
            Navigation.findNavController(root).navigate(R.id.navigation_login_select, null);
        }
        if(getActivity() != null){
            if(getActivity() instanceof MainActivity){
                MainActivity activity = (MainActivity) getActivity();
                // If the socket is down and the user is logged in, it connects with the access
                // token as the DY-Sign query parameter. If the socket is up, the sd, lock and
                // power sync request is sent at once. When a "connected" MsgEvent arrives,
                // onEventMainThread sends the same request.
                if(activity.jWebSClientService != null){
                    if(!activity.jWebSClientService.isConnect())
                    {
                        if(JYPenHttpApi.getInstance().isLogin()) {
                            String url = Config.getInstance().getSocketService()+"?DY-Sign="+JYPenHttpApi.getInstance().getAccessTokenManager().getAccessToken();
                            activity.jWebSClientService.connect(url);
                        }
                    }
                    else {
                        String event = SocketPacket.getSyncInfoEvent(new String[]{"sd","lock","power"});
                        pushEvent(event);
                    }
                }
            }
            // Same uid 0 check as in onCreateView, but when user info is present, this branch
            // redraws the device views rather than the person views.
            if(JYPenHttpApi.getInstance().getUserInfo().getUid() == 0 ) {
                JYPenHttpApi.getInstance().getInfo(new DirectApCallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (o instanceof UserInfo) {
                            UserInfo info = (UserInfo) o;
                            updatePersonStatus(info);
                        }
                    }
                });
            } else {
                updateDeviceStatus();
            }
            // Device info is fetched again on every resume, whichever branch ran above.
            getDeviceInfo();
        }
    }

    /**
     * Sets the name, and loads the avatar only for a non-empty URL; person_ico is shown while
     * loading and on failure, and the image is cropped to a circle.
     */
    private void updatePersonStatus(UserInfo info){
        String name = info.getUserName();
        person_name.setText(name);

        if(!TextUtils.isEmpty(info.getAvatar())) {
            ImageOptions.Builder builder = new ImageOptions.Builder();
            builder.setLoadingDrawableId(R.mipmap.person_ico);
            builder.setFailureDrawableId(R.mipmap.person_ico);
            builder.setCircular(true);
            x.image().bind(user_ima, info.getAvatar(), builder.build());
        }
    }
    /**
     * Draws the device views from JYPenApi's DeviceInfo. Without a bound device the battery view
     * is hidden and the no-binding text is shown.
     */
    private void updateDeviceStatus(){
        if(getActivity() == null){
            return;
        }
        DeviceInfo deviceInfo = JYPenApi.getInstance().getDeviceInfo();
        int status = deviceInfo.getStatus();
        int power = deviceInfo.getPower();

        // Status and battery are drawn only when the error number is 0 and the device id is
        // positive.
        if(deviceInfo.getErrNo() == 0 && deviceInfo.getDeviceId() > 0) {
            this.battery_status.setVisibility(View.VISIBLE);
            // Status 0 means offline: the battery view is hidden, and power is forced to 0, so the
            // hidden text reads "0%" with the low icon.
            if (status == 0){
                this.device_status.setText(R.string.status_offline);
                this.battery_status.setVisibility(View.INVISIBLE);
                power = 0;
            } else {
                this.device_status.setText(R.string.status_online);
                this.battery_status.setVisibility(View.VISIBLE);
            }
            // The %% writes a literal percent sign, so a power of 42 gives "42%".
            String s = String.format("%s%%", power);
            this.battery_status.setText(s);
            Drawable drawable = null;
            // The first matching bound wins. 15 gives the low icon, 20 the 25 icon, 50 the 50 icon
            // (50 is not above 50), 60 the 75 icon and 90 the full icon.
            if(power <= 15) {
                drawable = getActivity().getResources().getDrawable(R.mipmap.battery_low_ico);
            } else if(power <= 25) {
                drawable = getActivity().getResources().getDrawable(R.mipmap.battery_25_ico);
            } else if(power <= 50) {
                drawable = getActivity().getResources().getDrawable(R.mipmap.battery_50_ico);
            } else if(power <= 75) {
                drawable = getActivity().getResources().getDrawable(R.mipmap.battery_75_ico);
            } else {
                drawable = getActivity().getResources().getDrawable(R.mipmap.battery_full_ico);
            }
            // Bounds of 120 by 62 pixels, needed because setCompoundDrawables does not size the
            // drawable.
            drawable.setBounds(0, 0, 120, 62);
            this.battery_status.setCompoundDrawables(drawable,null,null,null);
        } else {
            this.battery_status.setVisibility(View.INVISIBLE);
            this.device_status.setText(R.string.no_binding_device);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.file_management_btn:
                // File management and the learning report both need the device online; otherwise a
                // short toast says it is offline.
                if(JYPenApi.getInstance().isDeviceOnline()) {
                    Navigation.findNavController(v).navigate(R.id.navigation_storage_management,null,MyConfig.options);
                } else {
                    Toast.makeText(v.getContext(),R.string.device_offline,Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.book_download_btn:
                // Clears the saved search index and video title, so book management opens with no
                // search applied.
                JYPenApi.getInstance().setCurSearchIndex(-1,null);
                JYPenApi.getInstance().setSearchVideoTitle(null);
                Navigation.findNavController(v).navigate(R.id.navigation_book_management,null,MyConfig.options);
                break;
            case R.id.add_device_btn:
                Navigation.findNavController(v).navigate(R.id.navigation_add_device1, null, MyConfig.options);
                break;
            case R.id.learning_report_btn:
                if(JYPenApi.getInstance().isDeviceOnline()) {
                    Navigation.findNavController(v).navigate(R.id.navigation_learning_report,null,MyConfig.options);
                } else {
                    Toast.makeText(v.getContext(),R.string.device_offline,Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.user_ima:
                Navigation.findNavController(v).navigate(R.id.navigation_my_account,null,MyConfig.options);
                break;
            case R.id.connect_status:
                // The dialog opens only when both the location check and the Bluetooth check
                // return true.
                if(DemoUtils.checkAndSetLocationReqPermission(getActivity())) {
                    if (ViseBluetooth.checkAndSetBluetoothReqPermission(getActivity())) {
                        BluetoothConnectDialog dialog = new BluetoothConnectDialog(getActivity());
                        dialog.show();
                    }
                }
                break;
        }
    }

    /**
     * If location permission is missing, it is requested once, and doNext handles a grant for this
     * request code. If it is already held, the code goes straight on to scanBluetooth.
     */
    private void checkBluetoothPermission(){
        if(getActivity() == null){
            return;
        }
        if(!ViseBluetooth.hasLocatePermission(getActivity())){
            if(!checkLocationPermission){
                checkLocationPermission = true;
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            }
        } else {
            scanBluetooth();
        }
    }
    private void scanBluetooth(){
        if(getActivity() == null){
            return;
        }
        // When Bluetooth is on, the code goes on to startBluetoothServiceListener. Otherwise the
        // user is asked once to enable it, with request code 1.
        if (BleUtil.isBleEnable(getContext())) {
            startBluetoothServiceListener();
        } else {
            if(!isCheckPermission) {
                isCheckPermission = true;
                BleUtil.enableBluetooth(getActivity(), 1);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result to doNext after the framework's own handling.
        doNext(requestCode, grantResults);
    }

    private void doNext(int requestCode, int[] grantResults) {
        // Only the first grant result is checked, and an empty array does nothing.
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scanBluetooth();
        }
    }
    private void startBluetoothServiceListener(){
    }

    /**
     * Latest matching scan result held back while another connect is in progress; waiteConnect
     * uses it later.
     */
    private ScanResult waiteResult = null;
    /**
     * Connects to the device whose address equals saveBluetoothAdd, unless JYPenApi already
     * reports a connection.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Results without a device or address are dropped before any matching is done.
            if (result == null || result.getDevice() == null || TextUtils.isEmpty(result.getDevice().getAddress())) {
                return;
            }
            String btAdd = result.getDevice().getAddress();
            if (JYPenApi.getInstance().isConnect()) {
                return;
            }
            // On a match during a connect in progress, the result is stored and waiteConnect is
            // posted after 1500 ms; otherwise the connect starts at once.
            if (btAdd.equals(saveBluetoothAdd)) {
                if (ViseBluetooth.getInstance().getState() == State.CONNECT_PROCESS) {
                    waiteResult = result;
                    handler.postDelayed(waiteConnect, 1500);
                    return;
                }
                JYPenApi.getInstance().connect(result);
                return;
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Unlike onScanResult, an invalid entry ends the whole batch with break, while
            // "already connected" skips to the next entry. The first matching entry also ends the
            // loop.
            for (ScanResult result : results) {
                if (result == null || result.getDevice() == null || TextUtils.isEmpty(result.getDevice().getAddress())) {
                    break;
                }
                String btAdd = result.getDevice().getAddress();
                if (JYPenApi.getInstance().isConnect()) {
                    continue;
                }
                if (btAdd.equals(saveBluetoothAdd)) {
                    if (ViseBluetooth.getInstance().getState() == State.CONNECT_PROCESS) {
                        waiteResult = result;
                        handler.postDelayed(waiteConnect, 1500);
                        break;
                    }
                    JYPenApi.getInstance().connect(result);
                    break;
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };
    /**
     * Checks again every 1500 ms until the state leaves CONNECT_PROCESS. It then connects with the
     * latest waiteResult, unless a connection already exists.
     */
    private Runnable waiteConnect = new Runnable() {
        @Override
        public void run() {
            if (JYPenApi.getInstance().isConnect()) {
                return;
            }
            if (ViseBluetooth.getInstance().getState() == State.CONNECT_PROCESS) {
                handler.postDelayed(waiteConnect, 1500);
                return;
            }
            if (waiteResult != null) {
                JYPenApi.getInstance().connect(waiteResult);
            }
        }
    };
    /**
     * Delivered on the main thread, so the handler may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent event) {
        if (event == null) {
            return;
        }
        if(event.getEvent() == null) {
            return;
        }
        switch (event.getEvent()) {
            // After "connected", the fragment requests the sd, lock and power info and fetches
            // device info again.
            case "connected":
                String e = SocketPacket.getSyncInfoEvent(new String[]{"sd","lock","power"});
                pushEvent(e);
                getDeviceInfo();
                break;
            // "disconnected" and "flushedDeviceInfo" both just redraw the device views from the
            // cached device info.
            case "disconnected":
            case "flushedDeviceInfo":
                updateDeviceStatus();
                break;
        }
    }

    /**
     * Sends nothing when the current device id is 0, when the activity is not a MainActivity, or
     * when it has no socket service.
     */
    private void pushEvent(String e){
        if(JYPenApi.getInstance().getCurrentDeviceId() == 0){
            return;
        }
        if(getActivity() instanceof MainActivity){
            MainActivity activity = (MainActivity) getActivity();
            JWebSocketClientService service = activity.getJWebSClientService();
            if(service != null){
                service.send(e);
            }
        }
    }
    /**
     * Supplies one banner image per ad in adsIndex; getCount gives 0 while no ads are loaded.
     */
    public class MyAdapter extends BaseAdapter {
        Context context;
        private ImageOptions options;
        MyAdapter(Context context) {
            this.context = context;
            // Loading and failure both show the default banner image, and images are loaded at 400
            // by 400 without cropping.
            ImageOptions.Builder builder = new ImageOptions.Builder();
            builder.setLoadingDrawableId(R.mipmap.image_home_banner);
            builder.setFailureDrawableId(R.mipmap.image_home_banner);
            builder.setSize(400,400);
            builder.setCrop(false);
            options = builder.build();
        }

        @Override
        public Object getItem(int position) {

            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            if(adsIndex == null || adsIndex.getAds() == null){
                return 0;
            }
            return adsIndex.getAds().size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HolderView holderView;
            // A recycled view is reused only when its id equals this position, since each new
            // view's id is set to its position. A view last used for position 2 and offered for
            // position 3 is thrown away, and a new one is inflated.
            if ((convertView != null) && (convertView.getId() == position)) {
                holderView = (HolderView) convertView.getTag();
            } else {
                holderView = new HolderView();
                convertView = LayoutInflater.from(context).inflate(R.layout.app_ads_item, parent,false);
                holderView.imageView = (ImageView) convertView.findViewById(R.id.image);
                convertView.setId(position);
                convertView.setTag(holderView);
            }
            // Binds an image only when the position is in range and the ad is not null; otherwise
            // the view keeps whatever it showed before.
            if(position < adsIndex.getAds().size() && adsIndex.getAds().get(position) != null) {
                AppAds ads = adsIndex.getAds().get(position);
                x.image().bind(holderView.imageView, ads.getPic(), options);
            }
            return convertView;
        }

        /**
         * Holds the item's ImageView so it is found once per inflated view and then read back
         * through the view's tag.
         */
        class HolderView {
            ImageView imageView = null;
        }
    }
}
