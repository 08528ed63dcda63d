package com.obradex.talkingpen.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.Config;
import com.obradex.talkingpen.JWebSocketClientService;
import com.obradex.talkingpen.host.PenStandIn;
import com.obradex.talkingpen.host.VendorServer;
import com.obradex.talkingpen.http.DeviceInfo;
import com.obradex.talkingpen.http.JYPenHttpApi;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * JYPenApi's pen state as the notify service's events set it: the app's socket service signed in
 * at the server, the pen bound to the user answering what the service sends it.
 */
public class JYPenApiDeviceStateTest extends AppTestBase {
    /**
     * The pen's id is 5102; the state tests expect this value as the current device id.
     */
    private final PenStandIn pen = new PenStandIn(5102, server);
    private JWebSocketClientService service;

    @After
    public void down() throws Exception {
        // closeBlocking waits for the close, so no message from this socket reaches the next test.
        if (service != null && service.getClient() != null) {
            service.getClient().closeBlocking();
        }
        pen.offline();
        // Dropping the singleton keeps this test's pen state out of the next test.
        JYPenApi.setPenApi(null);
    }

    /** The user signed in (JYPenHttpApi) and the socket service connected with the access token. */
    private JYPenApi signedIn() {
        // The pen is bound to the account before sign-in, so the service already knows it as the
        // user's.
        pen.bindTo(server.addAccount("eva@example.com", "secret1"));
        JYPenHttpApi http = JYPenHttpApi.getInstance();
        http.init(RuntimeEnvironment.getApplication());
        List<Object> reply = new ArrayList<>();
        http.login("eva@example.com", "secret1", 0, reply::add);
        // The sign-in answers through its callback; any reply ends the wait.
        waitUntil("the sign-in", () -> !reply.isEmpty());
        service = Robolectric.buildService(JWebSocketClientService.class).create().get();
        // The access token travels as the DY-Sign query parameter.
        service.connect(Config.getInstance().getSocketService() + "?DY-Sign=" + http.getAccessTokenManager().getAccessToken());
        waitUntil("the socket", service::isConnect);
        return JYPenApi.getInstance();
    }

    @Test
    public void thePenOnlineOfflineAndItsAnswersSetItsState() {
        JYPenApi api = signedIn();
        assertFalse(api.hasDeviceBinding());
        // Before any event there is no binding, and the device id reads 0.
        assertEquals(0, api.getCurrentDeviceId());

        // "connected": online, with its id and battery.
        pen.online();
        waitUntil("connected", api::isDeviceOnline);
        assertEquals(5102, api.getCurrentDeviceId());
        assertTrue(api.hasDeviceBinding());
        assertEquals(80, api.getDeviceInfo().getPower());

        // The answer to "lock" carries no battery: the last one stays.
        service.send(SocketPacket.getLockEvent(1));
        waitUntil("the lock answer", () -> api.getDeviceEvent() != null && api.getDeviceEvent().getPayload().isLock());
        assertEquals(80, api.getDeviceInfo().getPower());
        assertNull(api.getDeviceEvent().getPayload().getUsed());

        // Storage asked as "sd" comes back as "used" (KiB); the battery as it changes.
        service.send(SocketPacket.getSyncInfoEvent(new String[]{"sd", "lock", "power"}));
        waitUntil("the storage", () -> api.getDeviceEvent().getPayload().getUsed() != null);
        // 4 × 1024 × 1024 = 4194304 KiB in all, with 20064 KiB used.
        assertEquals(4L * 1024 * 1024, api.getDeviceEvent().getPayload().getUsed().getTotal());
        assertEquals(20064, api.getDeviceEvent().getPayload().getUsed().getUsed());
        pen.setBattery(30);
        waitUntil("the new battery", () -> api.getDeviceInfo().getPower() == 30);

        // "disconnected": offline, still the user's pen.
        pen.offline();
        waitUntil("disconnected", () -> !api.isDeviceOnline());
        assertEquals(5102, api.getCurrentDeviceId());
        assertTrue(api.hasDeviceBinding());

        // The app's own socket closed: no event of the pen is kept.
        pen.online();
        waitUntil("connected again", api::isDeviceOnline);
        // This closes the app's own socket, not the pen's link.
        service.close();
        waitUntil("the socket closed", () -> !api.isDeviceOnline());
        assertNull(api.getDeviceEvent());
    }

    @Test
    public void aRefusedDeviceInfoKeepsThePenButNotOnline() {
        JYPenApi api = signedIn();
        pen.online();
        waitUntil("connected", api::isDeviceOnline);

        // The session ended: the reply is refused, the pen is kept but not taken as online.
        server.elapse(VendorServer.ACCESS_LIFETIME + 1);
        List<Object> reply = new ArrayList<>();
        JYPenHttpApi.getInstance().deviceInfo(reply::add);
        waitUntil("the refusal", () -> !reply.isEmpty());
        assertEquals(1001, ((DeviceInfo) reply.get(0)).getErrNo());
        // The refusal clears only the online flag; the id and the last battery stay.
        assertFalse(api.isDeviceOnline());
        assertEquals(5102, api.getCurrentDeviceId());
        assertEquals(80, api.getDeviceInfo().getPower());
    }
}
