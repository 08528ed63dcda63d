/*
 * Builds the JSON text messages sent for each pen command. Every builder writes an "event" name
 * and the current device id from JYPenApi's singleton, and all but shutdown add a nested "payload"
 * object. The media, volume and record builders share getNormalPack, which puts one "action"
 * string in the payload. The other builders fill the payload with a directory, a track, a lock
 * state or an attribute list. Any exception while building is printed and the method returns null
 * instead of text, so callers must handle a null message.
 */
package com.obradex.talkingpen.obj;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketPacket {
	
	/*
	 * 段事件
	 */
	public static final String MEDIA = "media";
	/**
	 * SHUTDOWN is the one event sent with only the event name and device id and no payload.
	 */
	public static final String SHUTDOWN = "shutdown";
	public static final String ACTION_VOLUME = "actionVolume";
	public static final String RECORD = "record";
	/**
	 * getSyncInfoEvent sends this event with a payload array of attribute names, such as the
	 * FLUSH_DEVICE_INFO_* values below.
	 */
	public static final String FLUSH_DEVICE_INFO = "flushDeviceInfo";
	
	public static final String FLUSH_DIRECTORY = "flushDirectory";
	
	
	/*
	 * 段事件后《Action》的属性
	 */
	public static final String FLUSH_DEVICE_INFO_LOCK = "lock";
	public static final String FLUSH_DEVICE_INFO_VOLUME = "volume";
	public static final String FLUSH_DEVICE_INFO_POWER = "power";
	public static final String FLUSH_DEVICE_INFO_SD = "sd";
	
	public static final String ACTION_VOLUME_DOWN = "down";
	public static final String ACTION_VOLUME_UP = "up";
	public static final String ACTION_VOLUME_MAX = "max";
	public static final String ACTION_VOLUME_MIN = "min";
	
	public static final String RECORD_START_REC = "startRec";
	public static final String RECORD_STOP_REC = "stopRec";
	
	
	public static final String MEDIA_PLAY = "play";
	public static final String MEDIA_PAUSE = "pause";
	public static final String MEDIA_STOP = "stop";
	public static final String MEDIA_NEXT = "next";
	public static final String MEDIA_PREV = "prev";
	
	
	/**
	 * RECORD_PLAY and RECORD_STOP hold the same strings as MEDIA_PLAY and MEDIA_STOP, so a
	 * receiver can tell them apart only by the event name, record versus media.
	 */
	public static final String RECORD_PLAY = "play";
	public static final String RECORD_STOP = "stop";
	public static final String RECORD_FOLLOW = "follow";

	public static final String EBOOK = "EBOOK";
	
	public static String getMediaEvent(String action) {
		return getNormalPack(MEDIA, action);
	}
	
	public static String getVolumeEvent(String action) {
		return getNormalPack(ACTION_VOLUME, action);
	}
	
	public static String getRecordEvent(String action) {
		return getNormalPack(RECORD, action);
	}
	
	/**
	 * The event name "startPlay" is a literal here rather than one of the constants. For example,
	 * ("/music", 3) gives event "startPlay" with payload directory "/music" and trackId 3.
	 */
	public static String getStartPlayEvent(String path, int trackId) {
		String jsonObj = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("event", "startPlay");
			jsonObject.put("deviceId", JYPenApi.getInstance().getCurrentDeviceId());
			
			JSONObject payload = new JSONObject();
			payload.put("directory", path);
			payload.put("trackId", trackId);
			
			jsonObject.put("payload", payload);
			jsonObj = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * The lock state is sent as a bare integer in the payload under "state"; no constants for its
	 * values are defined here.
	 */
	public static String getLockEvent(int state) {
		String jsonObj = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("event", "lock");
			jsonObject.put("deviceId", JYPenApi.getInstance().getCurrentDeviceId());
			
			JSONObject payload = new JSONObject();
			payload.put("state", state);
			
			jsonObject.put("payload", payload);
			jsonObj = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	public static String getShutdownEvent() {
		String jsonObj = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("event", SHUTDOWN);
			jsonObject.put("deviceId", JYPenApi.getInstance().getCurrentDeviceId());
			
			jsonObj = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	public static String getFlushDirectoryEvent(String path) {
		String jsonObj = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("event", FLUSH_DIRECTORY);
			jsonObject.put("deviceId", JYPenApi.getInstance().getCurrentDeviceId());
			
			JSONObject payload = new JSONObject();
			payload.put("directory", path);
			jsonObject.put("payload", payload);
			jsonObj = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Each attribute string is copied in order into a JSON array under payload "attribute". An
	 * empty array sends an empty list. A null array throws inside the try, which is caught, so the
	 * method returns null.
	 */
	public static String getSyncInfoEvent(String[] attributes) {
		String jsonObj = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("event", FLUSH_DEVICE_INFO);
			jsonObject.put("deviceId", JYPenApi.getInstance().getCurrentDeviceId());
			
			JSONObject payload = new JSONObject();
			JSONArray array = new JSONArray();
			for (String attribute : attributes) {
				array.put(attribute);
			}
			payload.put("attribute", array);
			jsonObject.put("payload", payload);
			jsonObj = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Shared by the media, volume and record builders. For example, (MEDIA, MEDIA_NEXT) yields
	 * event "media" with payload action "next".
	 */
	private static String getNormalPack(String event, String action) {
		String jsonObj = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("event", event);
			jsonObject.put("deviceId", JYPenApi.getInstance().getCurrentDeviceId());
			
			JSONObject payload = new JSONObject();
			payload.put("action", action);
			
			jsonObject.put("payload", payload);
			jsonObj = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	
}
