/*
 * Android bound service that keeps one WebSocket client open to a URL, parses incoming JSON into
 * MsgEvent, updates JYPenApi connection and device state and posts each event on EventBus.
 * Connecting, closing, reconnecting and sending each run on a newly started thread, and the client
 * field they share is guarded by the service's monitor. A heartbeat on a Handler re-checks every
 * 20 seconds, reconnecting a closed client or connecting again when there is none but a URL is
 * known. Outgoing messages are queued and sent in order by whichever SendThread holds sendLock.
 */
package com.obradex.talkingpen;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.obradex.talkingpen.http.JWebSocketClient;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.MsgEvent;
import com.obradex.talkingpen.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.handshake.ServerHandshake;

public class JWebSocketClientService extends Service {
    public JWebSocketClient client;
    private JWebSocketClientBinder mBinder = new JWebSocketClientBinder();
    private final static long HEART_BEAT_RATE = 20 * 1000; // 20秒
    private URI uri;
    private String curUrl;
    /**
     * Synchronized because callers add while SendThread reads and removes on another thread.
     */
    private List<String> sendBuf = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set while a ConnectThread runs, so a second connect call does not start another; the thread
     * clears it when done.
     */
    private AtomicBoolean isConnecting = new AtomicBoolean(false);
    private final Object sendLock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        close();
    }

    /**
     * Synchronized like setClient, so callers see the latest client.
     */
    public synchronized boolean isConnect() {
        return client != null && client.isOpen();
    }

    public void close() {
        // A closed socket stays closed: the heartbeat would reconnect it.
        mHandler.removeCallbacks(heartBeatRunnable);
        // Runs on its own thread so the caller does not wait for the close handshake.
        new CloseThread().start();
    }

    private synchronized void setClient(JWebSocketClient curClient) {
        client = curClient;
    }

    public synchronized JWebSocketClient getClient() {
        return client;
    }

    class JWebSocketClientBinder extends Binder {
        public JWebSocketClientService getService() {
            return JWebSocketClientService.this;
        }
    }

    /**
     * While a connect is running, the URL is still stored and the heartbeat is pushed to 10
     * seconds, when it connects again if no client exists by then.
     */
    public void connect(String url) {
        this.curUrl = url;
        if (!isConnecting.get()) {
            this.isConnecting.set(true);
            new ConnectThread().start();
        } else {
            mHandler.removeCallbacks(heartBeatRunnable);
            mHandler.postDelayed(heartBeatRunnable, 10000);
        }
    }

    public void send(String message) {
        // The message waits in the queue until a SendThread finds an open client.
        sendBuf.add(message);
        new SendThread().start();
    }

    /**
     * 开启重连
     */
    private void reconnectWs() {
        // The heartbeat that calls this reposts itself afterwards; the reConnect flag keeps a
        // second reconnect thread from starting while one runs.
        mHandler.removeCallbacks(heartBeatRunnable);
        if (reConnect.get()) {
            return;
        }
        reConnect.set(true);
        new Thread() {
            @Override
            public void run() {
                try {
                    JWebSocketClient client = getClient();
                    if (client != null) {
                        LogUtil.e("Socket","reconnectWs:" + client);
                        client.reconnectBlocking();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Cleared whether the reconnect succeeded or was interrupted, so the next
                // heartbeat can try again.
                reConnect.set(false);
            }
        }.start();
    }

    /**
     * Created on the thread that builds the service, so heartbeat runs happen on that thread's
     * looper.
     */
    private Handler mHandler = new Handler();
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            JWebSocketClient jClient = getClient();
            if (jClient != null) {
                LogUtil.e("Socket","heartBeat isOpen:" + jClient.isOpen());
                if (jClient.isClosed()) {
                    reconnectWs();
                }
            } else if (!TextUtils.isEmpty(curUrl)) {
                connect(curUrl);
            }
            // Reposting keeps the check alive until close or a new schedule removes it.
            mHandler.postDelayed(this, HEART_BEAT_RATE);//每隔一定的时间，对长连接进行一次心跳检测
        }
    };

    private class CloseThread extends Thread {
        @Override
        public void run() {
            long start = System.currentTimeMillis();
            JWebSocketClient jClient = getClient();
            if (jClient != null) {
                try {
                    jClient.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The field is cleared even if close throws, so a later connect starts from no
                    // client.
                    setClient(null);
                }
            }
            Log.e("socket", "closeRun time:" + (System.currentTimeMillis() - start));
        }
    }

    private class ConnectThread extends Thread {
        @Override
        public void run() {
            super.run();
            long start = System.currentTimeMillis();
            if (getClient() != null) { // 先关闭旧连接
                try {
                    getClient().close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    setClient(null);
                }
            }
            // curUrl is read when the thread runs, so the most recent URL passed to connect is
            // used.
            URI curUri = URI.create(curUrl);
            uri = curUri;
            LogUtil.e("Socket"," socket connect:" + curUrl);
            JWebSocketClient jWebSocketClient = new JWebSocketClient(curUri) {
                @Override
                public void onMessage(String message) {
                    LogUtil.e("Socket"," Rx->:" + message);
                    super.onMessage(message);
                    MsgEvent event = null;
                    try {
                        // Only three event names change JYPenApi state; any other parsed event is
                        // still posted below.
                        Type type = new TypeToken<MsgEvent>() {
                        }.getType();
                        event = new Gson().fromJson(message, type);
                        if (event != null) {
                            if ("connected".equals(event.getEvent())) {
                                JYPenApi.getInstance().setConnectEvent(event);
                            } else if ("disconnected".equals(event.getEvent())) {
                                JYPenApi.getInstance().setConnectEvent(null);
                            } else if ("flushedDeviceInfo".equals(event.getEvent())) {
                                JYPenApi.getInstance().setDeviceEvent(event);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Posting sits outside the try, so unparsable text is logged and dropped
                    // without posting.
                    if (event != null) {
                        EventBus.getDefault().post(event);
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    super.onClose(code, reason, remote);
                    // An older client closing late leaves the newer one in place.
                    synchronized (JWebSocketClientService.this) {
                        if (getClient() == this) {
                            setClient(null);
                        }
                    }

                    // Any close, local or remote, clears the stored connect and device events.
                    JYPenApi.getInstance().setConnectEvent(null);
                    JYPenApi.getInstance().setDeviceEvent(null);
                }

                @Override
                public void onError(Exception ex) {
                    super.onError(ex);
                    LogUtil.e("Socket","Connect error->:" + ex);
                    mHandler.removeCallbacks(heartBeatRunnable);
                    // After an error the heartbeat runs in 500 ms instead of 20 s, giving a quick
                    // retry.
                    mHandler.postDelayed(heartBeatRunnable, 500);
                }

                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    super.onOpen(handshakedata);
                    mHandler.removeCallbacks(heartBeatRunnable);
                    // The first check after a successful open comes one full interval later.
                    mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
                }
            };
            try {
                jWebSocketClient.connectBlocking();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Stored even if the blocking connect failed, so the heartbeat finds a closed client
            // and reconnects it instead of building a new one.
            setClient(jWebSocketClient);
            Log.e("socket", "connect time:" + (System.currentTimeMillis() - start));
            isConnecting.set(false);
        }
    }

    private AtomicBoolean reConnect = new AtomicBoolean(false);

    private class SendThread extends Thread {
        @Override
        public void run() {
            super.run();
            // One thread at a time takes from the queue, so each message goes once.
            synchronized (sendLock) {
                // The size is re-checked inside the loop because another thread may have emptied
                // the queue since this check.
                while (sendBuf.size() > 0) {
                    JWebSocketClient jClient = getClient();
                    if (jClient != null && jClient.isOpen() && sendBuf.size() > 0) {
                        String message = sendBuf.get(0);
                        jClient.send(message);
                        LogUtil.e("Socket","Tx->:" + message);
                        sendBuf.remove(0);
                        // A 200 ms pause separates consecutive messages and is skipped after the
                        // last one.
                        if (sendBuf.size() > 0) {
                            try {
                                sleep(200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
}
