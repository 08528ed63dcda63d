/*
 * Builds each notify-socket message with SocketPacket and parses the string as JSON, checking the
 * event name, the payload fields and the deviceId that every message takes from JYPenApi's current
 * DeviceInfo. Each builder is called once with a constant or literal argument, and a null
 * attribute list is checked to give no message.
 */
package com.obradex.talkingpen.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.http.DeviceInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The JSON of each message SocketPacket builds for the notify socket. */
public class SocketPacketTest extends AppTestBase {

    @After
    public void resetApi() {
        // Drops the api that holds device 4321, so no other test starts with it.
        JYPenApi.setPenApi(null);
    }

    /**
     * Each message is expected to carry the device id set in the test, so every parse also checks
     * that id.
     */
    private static JSONObject json(String s) throws Exception {
        JSONObject o = new JSONObject(s);
        assertEquals(4321, o.getInt("deviceId"));
        return o;
    }

    @Test
    public void messagesCarryEventDeviceAndPayload() throws Exception {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceId(4321);
        // The json helper's check on deviceId shows that messages take the id from here, so it is
        // set before any message is built.
        JYPenApi.getInstance().setDeviceInfo(device);

        // Constants such as MEDIA_NEXT become the lowercase action strings asserted in each
        // payload.
        JSONObject media = json(SocketPacket.getMediaEvent(SocketPacket.MEDIA_NEXT));
        assertEquals("media", media.getString("event"));
        assertEquals("next", media.getJSONObject("payload").getString("action"));

        JSONObject volume = json(SocketPacket.getVolumeEvent(SocketPacket.ACTION_VOLUME_UP));
        assertEquals("actionVolume", volume.getString("event"));
        assertEquals("up", volume.getJSONObject("payload").getString("action"));

        JSONObject record = json(SocketPacket.getRecordEvent(SocketPacket.RECORD_START_REC));
        assertEquals("record", record.getString("event"));
        assertEquals("startRec", record.getJSONObject("payload").getString("action"));

        JSONObject play = json(SocketPacket.getStartPlayEvent("/books/a", 12));
        assertEquals("startPlay", play.getString("event"));
        assertEquals("/books/a", play.getJSONObject("payload").getString("directory"));
        assertEquals(12, play.getJSONObject("payload").getInt("trackId"));

        JSONObject lock = json(SocketPacket.getLockEvent(1));
        assertEquals("lock", lock.getString("event"));
        assertEquals(1, lock.getJSONObject("payload").getInt("state"));

        JSONObject shutdown = json(SocketPacket.getShutdownEvent());
        assertEquals("shutdown", shutdown.getString("event"));
        // Shutdown carries only the event and deviceId, with no payload object.
        assertFalse(shutdown.has("payload"));

        JSONObject dir = json(SocketPacket.getFlushDirectoryEvent("/rec"));
        assertEquals("flushDirectory", dir.getString("event"));
        assertEquals("/rec", dir.getJSONObject("payload").getString("directory"));

        JSONObject sync = json(SocketPacket.getSyncInfoEvent(new String[] {
                SocketPacket.FLUSH_DEVICE_INFO_VOLUME, SocketPacket.FLUSH_DEVICE_INFO_POWER}));
        assertEquals("flushDeviceInfo", sync.getString("event"));
        // The attributes keep the order of the array passed in.
        assertEquals("[\"volume\",\"power\"]", sync.getJSONObject("payload").getJSONArray("attribute").toString());
        // A missing attribute list gives no message at all.
        assertNull(SocketPacket.getSyncInfoEvent(null));
    }
}
