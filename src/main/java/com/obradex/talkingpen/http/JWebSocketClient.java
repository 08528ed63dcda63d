/*
 * Connects a Java-WebSocket client using the RFC 6455 draft and logs open, close, pong and error
 * events under the Socket tag.
 */
package com.obradex.talkingpen.http;

import com.obradex.talkingpen.util.LogUtil;

import java.net.URI;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public class JWebSocketClient extends WebSocketClient {
	public static final String SOCK_TAG = "Socket";

	public JWebSocketClient(URI serverUri) {
		super(serverUri, new Draft_6455());
		// Sets the library's lost-connection check interval to 15 seconds; 0 would disable the
		// check.
		setConnectionLostTimeout(15);
	}

	@Override
	public void onMessage(String message) {
	}

	@Override
	public void onWebsocketPong(WebSocket conn, Framedata f) {
		// Keeps the base pong handling before adding the log line.
		super.onWebsocketPong(conn, f);
		LogUtil.e(SOCK_TAG, "onWebSocketPong");
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		// The status is logged only when handshake data is present.
		if (handshakedata != null) {
			LogUtil.e(SOCK_TAG, "onOpen()->" + handshakedata.getHttpStatus()
					+ " " + handshakedata.getHttpStatusMessage());
		} else {
			LogUtil.e(SOCK_TAG, "onOpen()");
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		LogUtil.e(SOCK_TAG, "onClose() code:" + code + " reason:" + reason
				+ " remote:" + remote);
	}

	@Override
	public void onError(Exception ex) {
		LogUtil.e(SOCK_TAG, "onError()");
	}
}
