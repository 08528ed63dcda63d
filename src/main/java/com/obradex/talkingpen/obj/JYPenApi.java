/*
 * Holds, as one shared instance, the app's cached server responses and its Bluetooth LE link to
 * the pen. Several cached responses are returned by their getters only while their time stamp is
 * fresh, with windows from 15 seconds to 30 minutes, and otherwise come back as null so callers
 * fetch them again. connect() stores the GATT handle and enables notifications on the reader
 * notify characteristic. It also keeps the write characteristic that send() needs, then forwards
 * each connection event to the registered callbacks. Incoming notification bytes are reassembled
 * into length-prefixed packets by receivePack(), and packPro() checks seven-byte frames and passes
 * the decoded int to each OnReceiveListener.
 */
package com.obradex.talkingpen.obj;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.obradex.talkingpen.Config;
import com.obradex.talkingpen.ble.baseble.ViseBluetooth;
import com.obradex.talkingpen.ble.baseble.callback.IConnectCallback;
import com.obradex.talkingpen.ble.baseble.callback.data.ICharacteristicCallback;
import com.obradex.talkingpen.ble.baseble.exception.BleException;
import com.obradex.talkingpen.ble.baseble.utils.HexUtil;
import com.obradex.talkingpen.http.BaseResponse;
import com.obradex.talkingpen.http.DeviceInfo;
import com.obradex.talkingpen.http.TokenInfo;
import com.obradex.talkingpen.http.UserInfo;
import com.obradex.talkingpen.util.LogUtil;
import com.obradex.talkingpen.videopen.VideoPenPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class JYPenApi {

    private UserInfo userInfo = new UserInfo();
    private DeviceInfo deviceInfo = new DeviceInfo();
    private MsgEvent connectEvent = null;
    private MsgEvent deviceEvent = null;
    private MediaInfo mediaInfo = null;
    private LearnIndex learnIndex = null;
    private AppAdsIndex adsIndex;
    private BluetoothGatt bluetoothGatt = null;
    private BluetoothGattCharacteristic mCharacteristic = null;
    private SparseArray<BookIndex> bookIndex = new SparseArray<>();
    private VideoPenPacket packet;
    private BookIndex videoIndex = null;
    private BookIndex searchVideoIndex = null;
    private String searchVideoTitle = null;
    private boolean isInSearchVideo = false;
    private SparseArray<BookIndex> searchBookIndex = new SparseArray<>();
    private boolean isInSearchBookIndex = false;
    private String searchBookTitle = null;
    private int curSearchIndex = -1;
    public static final String CONNECT_ADDRESS_NAME = "connect_address";
    private CategoryList categoryList;
    private TokenInfo freshTokenInfo = null;
    private DeviceUsed deviceUsed = null;
    private LearnBook learnBookTmp = null;
    private Book bookTmp = null;
    private boolean isInVideoPenPage = false;
    public static final String SAVE_NAME = "jy_pen_api";

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that first
     * constructs the singleton, and disconnect() runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Drops the BLE link through ViseBluetooth after delay milliseconds. A delay of zero still
     * defers the call to a later turn of the Handler's queue.
     */
    public void disconnect(int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViseBluetooth.getInstance().disconnect();
            }
        }, delay);
    }

    /**
     * displayGattServices() searches only the service with this UUID. Inside it, readerNotify
     * carries incoming data and readerWrite carries send().
     */
    public static final UUID readerService = UUID.fromString("0000ED10-0000-1000-8000-00805f9b34fb");
    public static final UUID readerWrite = UUID.fromString("0000EE01-0000-1000-8000-00805f9b34fb");
    public static final UUID readerNotify = UUID.fromString("0000EE02-0000-1000-8000-00805f9b34fb");

    private static JYPenApi penApi = null;

    /**
     * Creates the shared instance lazily under the class lock, and clear() resets its cached
     * fields to their defaults. getPenApi() reads the same field without creating it, and
     * setPenApi() can replace it or set it to null.
     */
    public static synchronized JYPenApi getInstance() {
        if (penApi == null) {
            penApi = new JYPenApi();
            penApi.clear();
        }
        return penApi;
    }

    /**
     * Resets the user, device, event, book, category and video caches. The learn and ads indexes,
     * token, search state, BLE handles and listeners are left as they are.
     */
    public void clear() {
        learnBookTmp = null;
        bookTmp = null;
        userInfo = new UserInfo();
        deviceInfo = new DeviceInfo();
        bookIndex = new SparseArray<>();
        mediaInfo = null;
        deviceEvent = null;
        connectEvent = null;
        categoryList = null;
        deviceUsed = null;
        videoIndex = null;
        searchVideoIndex = null;
    }

    public static JYPenApi getPenApi() {
        return penApi;
    }

    public static void setPenApi(JYPenApi penApi) {
        JYPenApi.penApi = penApi;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * A null response, or one with a nonzero error number, keeps the current DeviceInfo object and
     * only sets its status to 0. isDeviceOnline() then reports offline unless the emulator flag is
     * on.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo == null || deviceInfo.getErrNo() != 0) {
            this.deviceInfo.setStatus(0);
        } else this.deviceInfo = deviceInfo;
    }

    public synchronized MsgEvent getConnectEvent() {
        return connectEvent;
    }

    /**
     * A null event marks the device offline (status 0). A non-null one marks it online (status 1),
     * copies the power when a payload exists and always copies the device id.
     */
    public synchronized void setConnectEvent(MsgEvent connectEvent) {
        this.connectEvent = connectEvent;

        if (connectEvent == null) {
            if (deviceInfo != null) deviceInfo.setStatus(0);
        } else {
            if (deviceInfo != null) {
                deviceInfo.setStatus(1);
                if (connectEvent.getPayload() != null)
                    deviceInfo.setPower(connectEvent.getPayload().getPower());
                deviceInfo.setDeviceId(connectEvent.getDeviceId());
            }
        }
    }

    public synchronized MsgEvent getDeviceEvent() {
        return deviceEvent;
    }

    /**
     * Power from the event replaces the stored value only when it is nonzero, so a report of 0
     * leaves the last known power in place.
     */
    public synchronized void setDeviceEvent(MsgEvent deviceEvent) {
        this.deviceEvent = deviceEvent;
        if (deviceEvent != null && deviceInfo != null && deviceEvent.getPayload().getPower() != 0)
            deviceInfo.setPower(deviceEvent.getPayload().getPower());
    }

    /**
     * True when the Config emulator flag is on or deviceInfo's status is anything but 0, the
     * status that setConnectEvent() and setDeviceInfo() maintain.
     */
    public boolean isDeviceOnline() {
        return Config.getInstance().isEmulatorOnline() || deviceInfo.getStatus() != 0;
    }

    /**
     * A device counts as bound when its DeviceInfo has error number 0 and a device id other than
     * 0.
     */
    public boolean hasDeviceBinding() {
        return deviceInfo != null && deviceInfo.getErrNo() == 0 && deviceInfo.getDeviceId() != 0;
    }

    public LearnBook getLearnBookTmp() {
        return learnBookTmp;
    }

    public void setLearnBookTmp(LearnBook learnBookTmp) {
        this.learnBookTmp = learnBookTmp;
    }

    public Book getBookTmp() {
        return bookTmp;
    }

    public void setBookTmp(Book bookTmp) {
        this.bookTmp = bookTmp;
    }

    public int getCurrentDeviceId() {
        return deviceInfo != null ? (int) deviceInfo.getDeviceId() : 0;
    }

    /**
     * Returns the cached media info only while it is under 60000 ms old. At exactly 60000 ms it
     * already returns null, unlike isTimeOut(), which needs the age to exceed the limit.
     */
    public MediaInfo getMediaInfo() {
        return mediaInfo != null && System.currentTimeMillis() - mediaInfo.getTime() < 60000L ? mediaInfo : null;
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public LearnIndex getLearnIndex() {
        return learnIndex;
    }

    /**
     * Reads the same cache as getLearnIndex() but returns null once the response is more than
     * 15000 ms old. getLearnIndex() ignores age.
     */
    public LearnIndex getLearnIndexWithTimeout() {
        return learnIndex != null && !isTimeOut(learnIndex, 15000L) ? learnIndex : null;
    }

    public void setLearnIndex(LearnIndex learnIndex) {
        this.learnIndex = learnIndex;
    }

    public AppAdsIndex getAdsIndex() {
        return adsIndex != null && !isTimeOut(adsIndex, 60000L) ? adsIndex : null;
    }

    public void setAdsIndex(AppAdsIndex adsIndex) {
        this.adsIndex = adsIndex;
    }

    /**
     * Age is the current clock minus the response's getTime() stamp, both in milliseconds. Against
     * a 60000 limit, a stamp 60001 ms back times out and one 60000 ms back does not.
     */
    public boolean isTimeOut(BaseResponse base, long maxDeviation) {
        return System.currentTimeMillis() - base.getTime() > maxDeviation;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    public void setCharacteristic(BluetoothGattCharacteristic mCharacteristic) {
        this.mCharacteristic = mCharacteristic;
    }

    /**
     * Reassembly state shared by successive receivePack() calls: the header of the packet in
     * progress, its buffer (null between packets), the expected length and the bytes filled so
     * far.
     */
    private int receiveHeader;
    private byte[] receivePack = null;
    private int receiveLength;
    private int receivePosition = 0;


    /**
     * displayGattServices() registers this on the notify characteristic. Each notification's bytes
     * go straight into receivePack(), and failures are only logged.
     */
    private ICharacteristicCallback bleCallback = new ICharacteristicCallback() {
        @Override
        public void onSuccess(BluetoothGattCharacteristic characteristic) {
            if (characteristic != null && characteristic.getValue() != null) {
                byte[] value = characteristic.getValue();
                Log.e("tag", "notify success::" + HexUtil.encodeHexStr(value));
                receivePack(value);
            }
        }

        @Override
        public void onFailure(BleException exception) {
            if(exception == null)
                return;

            Log.e("tag","notify fail:" + exception.getDescription());
        }

    };

    // Reassembles notification fragments into one packet; leftover bytes start the next packet.
    private void receivePack(byte[] msg) {
        // Starting a new packet needs more than 3 bytes, even when the header uses the one-byte
        // length form. Shorter fragments that arrive between packets fall to the final else and
        // are dropped.
        if(receivePack == null && msg.length > 3){
            // The header is the first two bytes, read big-endian.
            receiveHeader = (msg[0] & 0xFF)*0x100 + (msg[1] & 0xFF);
            byte[] rest = null;
            // Only a header whose top four bits equal 1 starts a packet. Any other header leaves
            // rest null and allocates no buffer, so the whole fragment is discarded.
            if((receiveHeader & 0xF000) == 0x1000){
                int offset;
                // Header bit 0 picks the length field: clear means one length byte, set means two
                // big-endian bytes. For example, 20 bytes with bit 0 clear and length byte 7 give
                // offset 3 and cl = min(17, 7) = 7, and the remaining 10 bytes become rest and are
                // parsed as the next packet.
                if((receiveHeader & 0x1) == 0){
                    receiveLength = (msg[2] & 0xFF);
                    offset = 3;
                }else {
                    receiveLength = (((msg[2] & 0xFF) << 8) | ((msg[3] & 0xFF)));
                    offset = 4;
                }
                receivePack = new byte[receiveLength];
                int cl = Math.min(msg.length - offset, receiveLength);
                receivePosition = cl;
                System.arraycopy(msg,offset,receivePack,0,cl);
                if(msg.length - offset > cl){
                    rest = new byte[msg.length - offset - cl];
                    System.arraycopy(msg,offset + cl,rest,0,rest.length);
                }
            }
            msg = rest;
        }else if(receivePack != null){
            // The fragment runs past the end of the current packet, so only the cl bytes still
            // missing are copied, and the tail becomes msg for a recursive call. For example,
            // length 10, position 6 and an 8-byte fragment give cl = 4 and a 4-byte remainder.
            if(msg.length+receivePosition > receiveLength){
                int cl = receiveLength - receivePosition;
                if(cl <= msg.length){
                    System.arraycopy(msg,0,receivePack,receivePosition,cl);
                    receivePosition += cl;
                    byte[] temp = new byte[msg.length - cl];
                    System.arraycopy(msg,cl,temp,0,msg.length - cl);
                    msg = temp;
                }
            }else {
                // The fragment fits within the packet or exactly completes it, so nothing is left
                // over.
                System.arraycopy(msg,0,receivePack,receivePosition,msg.length);
                receivePosition += msg.length;
                msg = null;
            }
        }else {
            // No packet is open and the fragment is too short to hold a header, so it is dropped.
            msg = null;
        }

        if(receivePack != null){
            LogUtil.e("Ble-Reader","-->::" + HexUtil.encodeHexStr(receivePack));
        }
        // Completion is checked after every fragment. Clearing the buffer after packPro() makes
        // the next call parse a fresh header. A length of zero completes at once with an empty
        // buffer, which packPro() rejects.
        if(receivePack != null && receiveLength <= receivePosition){
            LogUtil.e("Ble-Reader","--> rec::" + HexUtil.encodeHexStr(receivePack));
            packPro();
            receivePack = null;
        }
        // Leftover bytes are fed back in, so one notification can close one packet and open the
        // next.
        if(msg != null){
            receivePack(msg);
        }

    }

    // Frame: 0xCC, four data bytes, inverted sum checksum, 0x33.
    private void packPro(){
        // Only 7-byte packets whose header has any of bits 7 to 11 set are decoded, and all others
        // are ignored without notice.
        if (receivePack.length > 3 && (receiveHeader & 0xF80) != 0 && receivePack.length == 7) {
            int sum = 0;
            for (int i = 1; i < 5; i++)
                sum += receivePack[i] & 0xff;
            // The checksum is the low byte of the complement of the sum of bytes 1 to 4. For data
            // 01 02 03 04 the sum is 10, so byte 5 must be 0xF5.
            int sig = (~sum) & 0xff;
            if ((receivePack[0] & 0xff) == 0xCC && sig == (receivePack[5] & 0xff) && receivePack[6] == 0x33) {
                // Bytes 1 to 4 form a big-endian int, so 01 02 03 04 yields 0x01020304 (16909060).
                // Each registered listener receives it, in registration order.
                int mesResult = ((receivePack[1] & 0xff) << 24) | ((receivePack[2] & 0xff) << 16) | ((receivePack[3] & 0xff) << 8) | (receivePack[4] & 0xff);
                for (OnReceiveListener onReceiveListener : this.onReceiveListener) {
                    onReceiveListener.onReceive(mesResult);
                }
            }

        }
    }




    /**
     * Enables notifications on the notify characteristic and keeps the write characteristic used
     * by send(); only the service with the readerService UUID is inspected.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {

        if (gattServices == null) {
            return;
        }

        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().compareTo(readerService) == 0) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().compareTo(readerNotify) == 0) {
                        ViseBluetooth.getInstance().enableCharacteristicNotification(gattCharacteristic, bleCallback, false);

                    } else if (gattCharacteristic.getUuid().compareTo(readerWrite) == 0) {
                        mCharacteristic = gattCharacteristic;
                    }
                }

            }
        }
    }

    /**
     * Only logs and returns when no GATT handle or write characteristic is held, which is the case
     * before connect() succeeds and after a failure or disconnect. The bytes go out exactly as
     * given, with no framing added here, and the outcome is only logged.
     */
    public void send(final byte[] byteData) {

        if (bluetoothGatt == null || mCharacteristic == null) {
            LogUtil.e("Ble", "Bluetooth isDisconnected!");
            return;
        }
        ViseBluetooth.getInstance().writeCharacteristic(
                bluetoothGatt
                , mCharacteristic
                , byteData
                , new ICharacteristicCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                        LogUtil.e("Ble", "Send ok  :" + HexUtil.encodeHexStr(characteristic.getValue()));
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        LogUtil.e("Ble", "Send onFail!");

                    }
                });
    }

    /**
     * Each outcome first updates this object's GATT and characteristic state and only then reaches
     * every registered IConnectCallback. Listeners therefore see the new state when they call
     * send() or isConnect().
     */
    public void connect(ScanResult scanResult) {
        LogUtil.e("Ble", "start connecting:" + scanResult);
        ViseBluetooth.getInstance().connect(
                scanResult.getDevice()
                , true
                , new IConnectCallback() {
                    @Override
                    public void onConnectSuccess(BluetoothGatt gatt, int status) {
                        // The handle is stored before displayGattServices() picks the write
                        // characteristic, and both happen before listeners are told, so send() has
                        // what it needs when they run.
                        JYPenApi.getInstance().setBluetoothGatt(gatt);
                        JYPenApi.getInstance().displayGattServices(gatt.getServices());
                        LogUtil.e("Ble", "onConnectSuccess:" + status + " gatt:" + gatt);
                        for (IConnectCallback iConnectCallback : iConnectCallbacks) {
                            iConnectCallback.onConnectSuccess(gatt, status);
                        }

                    }

                    @Override
                    public void onConnectFailure(BleException exception) {
                        // Clearing both the handle and the write characteristic makes send()
                        // return without writing and isConnect() report false until the next
                        // success.
                        JYPenApi.getInstance().setBluetoothGatt(null);
                        JYPenApi.getInstance().setCharacteristic(null);
                        mCharacteristic = null;
                        LogUtil.e("Ble", "onConnectFailure:" + exception.getDescription());
                        for (IConnectCallback iConnectCallback : iConnectCallbacks) {
                            iConnectCallback.onConnectFailure(exception);
                        }
                    }

                    @Override
                    public void onDisconnect() {
                        LogUtil.e("Ble", "onDisconnect:");
                        JYPenApi.getInstance().setBluetoothGatt(null);
                        JYPenApi.getInstance().setCharacteristic(null);
                        mCharacteristic = null;
                        // A packet cut off by the drop is discarded, so the next link starts clean.
                        receivePack = null;
                        for (IConnectCallback iConnectCallback : iConnectCallbacks) {
                            iConnectCallback.onDisconnect();
                        }
                    }
                }
        );
    }

    /**
     * Unlike the receive listeners, duplicates are not filtered here, so a callback added twice is
     * called twice.
     */
    private List<IConnectCallback> iConnectCallbacks = new ArrayList<>();

    public void addConnectCallback(IConnectCallback iConnectCallback) {
        iConnectCallbacks.add(iConnectCallback);
    }

    /**
     * Removes the first entry that is the same object, compared by identity and not equals(). The
     * break right after remove keeps the for-each loop from iterating further over a list it has
     * just changed.
     */
    public void deleteConnectCallback(IConnectCallback iConnectCallback) {
        for (IConnectCallback connectCallback : iConnectCallbacks) {
            if (iConnectCallback == connectCallback) {
                iConnectCallbacks.remove(connectCallback);
                break;
            }
        }
    }

    /**
     * Needs both a write characteristic found on the reader service and ViseBluetooth reporting a
     * link.
     */
    public boolean isConnect() {
        return (mCharacteristic != null && ViseBluetooth.getInstance().isConnected());
    }

    private List<OnReceiveListener> onReceiveListener = new ArrayList<>();

    /**
     * contains() compares with equals(), so an equal listener is not added a second time.
     */
    public void addOnReceiveListener(OnReceiveListener onReceiveListener) {
        if(!this.onReceiveListener.contains(onReceiveListener)) {
            this.onReceiveListener.add(onReceiveListener);
        }
    }

    /**
     * Returns whether a matching listener was found and removed.
     */
    public boolean removeOnReceiveListener(OnReceiveListener onReceiveListener) {
        if(this.onReceiveListener.contains(onReceiveListener)){
            this.onReceiveListener.remove(onReceiveListener);
            return true;
        }
        return false;
    }

    /**
     * Receives the 32-bit value that packPro() decodes from each valid 7-byte frame.
     */
    public interface OnReceiveListener {
        void onReceive(int mesResult);
    }

    public VideoPenPacket getPacket() {
        return packet;
    }

    public void setPacket(VideoPenPacket packet) {
        this.packet = packet;
    }

    public boolean isInVideoPenPage() {
        return isInVideoPenPage;
    }

    public void setInVideoPenPage(boolean inVideoPenPage) {
        isInVideoPenPage = inVideoPenPage;
    }

    public CategoryList getCategoryList() {
        return categoryList != null && !isTimeOut(categoryList, 60000L) ? categoryList : null;
    }

    public void setCategoryList(CategoryList categoryList) {
        this.categoryList = categoryList;
    }

    /**
     * Cached per category. An entry older than 60 seconds is reported as null but stays stored
     * until it is replaced, removed or cleared.
     */
    public BookIndex getBookIndex(int categoryId) {
        BookIndex bookIndex = this.bookIndex.get(categoryId);
        return bookIndex != null && !isTimeOut(bookIndex, 60000L) ? bookIndex : null;
    }

    /**
     * A null index removes the category's entry. Otherwise the new index replaces any older one.
     */
    public void setBookIndex(int categoryId, BookIndex bookIndex) {
        if (bookIndex == null)
            this.bookIndex.remove(categoryId);
        else {
            if (this.bookIndex.get(categoryId) != null)
                this.bookIndex.remove(categoryId);
            this.bookIndex.put(categoryId, bookIndex);
        }
    }

    public void clearBookIndex() {
        bookIndex.clear();
    }

    public BookIndex getVideoIndex() {
        return videoIndex != null && !isTimeOut(videoIndex, 60000L) ? videoIndex : null;
    }

    public void setVideoIndex(BookIndex videoIndex) {
        this.videoIndex = videoIndex;
    }

    public BookIndex getSearchVideoIndex() {
        return searchVideoIndex;
    }

    public void setSearchVideoIndex(BookIndex searchVideoIndex) {
        this.searchVideoIndex = searchVideoIndex;
    }

    public String getSearchVideoTitle() {
        return searchVideoTitle;
    }

    public void setSearchVideoTitle(String searchVideoTitle) {
        this.searchVideoTitle = searchVideoTitle;
    }

    public boolean isInSearchVideo() {
        return isInSearchVideo;
    }

    public void setInSearchVideo(boolean inSearchVideo) {
        isInSearchVideo = inSearchVideo;
    }

    public BookIndex getSearchBookIndex(int index) {
        return searchBookIndex.get(index);
    }

    /**
     * A null index removes the slot. Otherwise the slot is set or replaced.
     */
    public void setSearchBookIndex(int index, BookIndex bookIndex) {
        if (bookIndex == null)
            searchBookIndex.remove(index);
        else searchBookIndex.put(index, bookIndex);
    }

    private void clearSearchBookIndex() {
        searchBookIndex.clear();
    }

    /**
     * An index of -1, or an empty or null title, also wipes every cached search result.
     */
    public void setCurSearchIndex(int index, String searchBookName) {
        this.curSearchIndex = index;
        this.searchBookTitle = searchBookName;
        if (this.curSearchIndex == -1 || TextUtils.isEmpty(this.searchBookTitle))
            clearSearchBookIndex();
    }

    public int getCurSearchIndex() {
        return curSearchIndex;
    }

    public String getSearchBookTitle() {
        return searchBookTitle;
    }

    public boolean isInSearchBookIndex() {
        return isInSearchBookIndex && searchBookIndex != null;
    }

    public void setInSearchBookIndex(boolean inSearchBookIndex) {
        isInSearchBookIndex = inSearchBookIndex;
    }

    /**
     * The refresh token response stays usable for 1800000 ms, that is 30 minutes, after its time
     * stamp.
     */
    public TokenInfo getFreshTokenInfo() {
        return freshTokenInfo != null && !isTimeOut(freshTokenInfo, 1800000L) ? freshTokenInfo : null;
    }

    public void setFreshTokenInfo(TokenInfo freshTokenInfo) {
        this.freshTokenInfo = freshTokenInfo;
    }

    /**
     * Returns null once the cached usage is older than 60 seconds.
     */
    public DeviceUsed getDeviceUsed() {
        return deviceUsed!=null&&!isTimeOut(deviceUsed, 60000L) ? deviceUsed : null;
    }

    public void setDeviceUsed(DeviceUsed deviceUsed) {
        this.deviceUsed = deviceUsed;
    }
}
