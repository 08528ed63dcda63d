package com.obradex.talkingpen.videopen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.obradex.talkingpen.util.LogUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Classic Bluetooth (RFCOMM serial port) link to a video pen. connect() opens the link on a
 * background thread and reports to the handler; after the success message, transfer() starts
 * reading. The pen sends each code as two bytes, low byte first.
 * Handler messages: 4 connected (obj = String[]{macAddr, name}), 5 connect failed,
 * 3 code read (obj = byte[2]).
 */
public class BluetoothTransferService {

	private static final String TAG = "BluetoothTransferService";

	/** Standard Serial Port Profile service UUID. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final int MSG_READ_FROM_VP = 3;
	private static final int MSG_CONNECT_VP_SUCCESS = 4;
	private static final int MSG_CONNECT_VP_FAIL = 5;

	private static final int CODE_LEN = 2;

	private final Handler mHandler;
	private final BluetoothAdapter mAdapter;

	private volatile BluetoothSocket mSocket = null;
	private volatile boolean mClosed = false;
	private Thread mReadThread = null;

	public BluetoothTransferService(Handler handler, BluetoothAdapter adapter) {
		mHandler = handler;
		mAdapter = adapter;
	}

	/**
	 * Opens the link to the pen with this address on a background thread.
	 */
	public void connect(final String macAddr) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket socket = null;
				try {
					BluetoothDevice device = mAdapter.getRemoteDevice(macAddr);
					if (mAdapter.isDiscovering()) {
						// Ongoing discovery slows down a connection, so it is stopped first.
						mAdapter.cancelDiscovery();
					}
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// The socket is stored before the blocking connect() so disconnect() can close
					// it, which makes connect() throw.
					mSocket = socket;
					socket.connect();
					// disconnect() ran while connecting: the new link is dropped and nothing is
					// reported.
					if (mClosed) {
						closeSocket(socket);
						return;
					}
					String name = device.getName();
					mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECT_VP_SUCCESS,
							new String[]{macAddr, name == null ? "" : name}));
				} catch (IOException | IllegalArgumentException | SecurityException e) {
					LogUtil.e(TAG, "connect " + macAddr + " failed: " + e);
					closeSocket(socket);
					mSocket = null;
					// A failure caused by disconnect() is expected and stays silent.
					if (!mClosed) {
						mHandler.sendEmptyMessage(MSG_CONNECT_VP_FAIL);
					}
				}
			}
		}, TAG + "-connect").start();
	}

	/**
	 * Starts reading codes from the connected pen until the link drops or disconnect() is called.
	 */
	public synchronized void transfer() {
		final BluetoothSocket socket = mSocket;
		// Without a link, or with a reader already started, the call does nothing.
		if (socket == null || mReadThread != null) {
			return;
		}
		mReadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (!mClosed) {
						// Each code gets a new array because the message carries it to the
						// handler's thread.
						byte[] code = new byte[CODE_LEN];
						// Blocks until both bytes arrive; closing the socket ends the wait with an
						// IOException.
						in.readFully(code);
						mHandler.sendMessage(mHandler.obtainMessage(MSG_READ_FROM_VP, code));
					}
				} catch (IOException e) {
					if (!mClosed) {
						LogUtil.e(TAG, "link lost: " + e);
					}
				}
			}
		}, TAG + "-read");
		mReadThread.start();
	}

	/**
	 * Closes the link; nothing is reported afterwards.
	 */
	public synchronized void disconnect() {
		// mClosed is set before closing, so the threads see it when their socket fails. It is
		// never cleared: a later connect() closes its socket and reports nothing.
		mClosed = true;
		closeSocket(mSocket);
		mSocket = null;
		// The reader is not joined; it ends on its own when the closed socket throws.
		mReadThread = null;
	}

	private static void closeSocket(BluetoothSocket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			LogUtil.e(TAG, "close: " + e);
		}
	}
}
