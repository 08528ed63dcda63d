package com.obradex.talkingpen.videopen.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obradex.talkingpen.talking.ble.AECodeParser;
import com.obradex.talkingpen.talking.ble.CodeParser;
import com.obradex.talkingpen.util.LogUtil;

import java.util.UUID;

/**
 * Bound service holding the GATT link to an LE video pen. It reports the link state and every
 * decoded pen code to TalkingActivity with app-internal broadcasts (hk.com.dycx.videopen.ble.*).
 * The pen notifies its codes on a characteristic as AE frames (AECodeParser); the data
 * characteristic is the first one that can notify, outside the generic GAP/GATT services.
 */
public class BluetoothLeService extends Service {

	private static final String TAG = "BluetoothLeService";

	private static final String ACTION_GATT_CONNECTED = "hk.com.dycx.videopen.ble.ACTION_GATT_CONNECTED";
	private static final String ACTION_GATT_DISCONNECTED = "hk.com.dycx.videopen.ble.ACTION_GATT_DISCONNECTED";
	private static final String ACTION_GATT_SERVICES_DISCOVERED = "hk.com.dycx.videopen.ble.ACTION_GATT_SERVICES_DISCOVERED";
	private static final String ACTION_DATA_AVAILABLE = "hk.com.dycx.videopen.ble.ACTION_DATA_AVAILABLE";
	private static final String EXTRA_MAC_ADDR = "hk.com.dycx.videopen.ble.EXTRA_MAC_ADDR";
	private static final String EXTRA_DATA = "hk.com.dycx.videopen.ble.EXTRA_DATA";

	private static final UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
	private static final UUID GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothGatt mBluetoothGatt = null;
	private String mDeviceAddress = null;

	private final CodeParser mCodeParser = new AECodeParser();

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast(new Intent(ACTION_GATT_CONNECTED));
				// Services are discovered on every connect; getDataTransferCharacteristic finds
				// nothing until the services-discovered broadcast.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
				// The address lets the receiver tell which pen dropped.
				intent.putExtra(EXTRA_MAC_ADDR, gatt.getDevice().getAddress());
				broadcast(intent);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			} else {
				LogUtil.e(TAG, "service discovery failed: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// One code may be split across notifications; the parser keeps its state between
			// calls.
			byte[] value = characteristic.getValue();
			if (value == null) {
				return;
			}
			// GATT callbacks arrive one at a time, so the parser sees the bytes in order.
			for (byte b : value) {
				mCodeParser.put(b);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The listener is set before any client can bind, so no decoded code is lost.
		mCodeParser.setListener(new CodeParser.EventListener() {
			@Override
			public void onEvent(int value) {
				Intent intent = new Intent(ACTION_DATA_AVAILABLE);
				intent.putExtra(EXTRA_DATA, value);
				broadcast(intent);
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding ends the GATT link; a client that binds again must call connect() anew.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Gets the Bluetooth adapter. Returns false when the device has none.
	 */
	public boolean initialize() {
		// The adapter is looked up once and reused on later calls.
		if (mBluetoothAdapter == null) {
			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager != null) {
				mBluetoothAdapter = manager.getAdapter();
			}
		}
		if (mBluetoothAdapter == null) {
			LogUtil.e(TAG, "no Bluetooth adapter");
			return false;
		}
		return true;
	}

	/**
	 * Starts connecting to the pen with this address; the result comes as a broadcast. Returns
	 * false when the request could not be made.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		try {
			// For the same pen the existing client reconnects instead of opening another.
			if (address.equals(mDeviceAddress) && mBluetoothGatt != null) {
				return mBluetoothGatt.connect();
			}
			// Each open BluetoothGatt holds a client until closed, so the previous one is released
			// first.
			close();
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			// With autoConnect false this is a direct attempt that fails when the pen is out of
			// range, instead of waiting for it.
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
			mDeviceAddress = address;
			return mBluetoothGatt != null;
		} catch (IllegalArgumentException | SecurityException e) {
			LogUtil.e(TAG, "connect " + address + " failed: " + e);
			return false;
		}
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			try {
				mBluetoothGatt.disconnect();
			} catch (SecurityException e) {
				LogUtil.e(TAG, "disconnect: " + e);
			}
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			try {
				mBluetoothGatt.close();
			} catch (SecurityException e) {
				LogUtil.e(TAG, "close: " + e);
			}
			mBluetoothGatt = null;
		}
		mDeviceAddress = null;
	}

	/**
	 * The characteristic the pen sends its codes on, or null when the connected device has none.
	 */
	public BluetoothGattCharacteristic getDataTransferCharacteristic() {
		if (mBluetoothGatt == null) {
			return null;
		}
		// The list stays empty until service discovery completes, so this returns null before
		// then.
		for (BluetoothGattService service : mBluetoothGatt.getServices()) {
			UUID uuid = service.getUuid();
			if (GENERIC_ACCESS_SERVICE.equals(uuid) || GENERIC_ATTRIBUTE_SERVICE.equals(uuid)) {
				continue;
			}
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				// The first notifying characteristic, in service order, is taken as the data
				// channel.
				if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Turns notifications on or off, locally and in the pen's client configuration descriptor.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null || characteristic == null) {
			return;
		}
		try {
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor != null) {
				// Enabling locally only routes notifications to this app; the pen starts sending
				// once this descriptor is written.
				descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				// The write is asynchronous; its result comes through the GATT callback.
				mBluetoothGatt.writeDescriptor(descriptor);
			}
		} catch (SecurityException e) {
			LogUtil.e(TAG, "notification: " + e);
		}
	}

	/** Sends to this app only; TalkingActivity registers its receiver as not exported. */
	private void broadcast(Intent intent) {
		// Naming the package keeps the broadcast inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
