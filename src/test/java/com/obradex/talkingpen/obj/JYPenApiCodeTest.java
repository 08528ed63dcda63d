/*
 * Sends the test pen's reader notifications into JYPenApi and checks the codes it decodes, either
 * as MainActivity opening the talking page or through a listener that collects them in codes.
 * Frames may be split across notifications or packed several to one, and only well-formed frames
 * yield a code. The first test goes through sign-in and the home screen; the others use linkedPen,
 * which scans, connects and registers the listener directly.
 */
package com.obradex.talkingpen.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.obradex.talkingpen.Config;
import com.obradex.talkingpen.ble.baseble.ViseBluetooth;
import com.obradex.talkingpen.host.BlePen;
import com.obradex.talkingpen.talking.activity.TalkingActivity;
import com.obradex.talkingpen.ui.add.PenAppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pen's codes over its reader link: reassembled and decoded by JYPenApi, handled by MainActivity. */
public class JYPenApiCodeTest extends PenAppTest {
    /**
     * Every BlePen here uses this address, which the scan in linkedPen then reports.
     */
    private static final String PEN = "F0:45:DA:10:00:08";
    /**
     * Filled by the listener added in linkedPen, in the order JYPenApi decodes the codes.
     */
    private final List<Integer> codes = new ArrayList<>();

    @Test
    public void aCodeFromThePenOpensTheTalkingPageWithIt() {
        Config.getInstance().setVideoOn(app(), true);
        phoneReady();
        BlePen pen = new BlePen("TalkingPen", PEN, 3008);
        pen.powerOn();
        signIn();
        connectFromHome();
        // Lets the link made from the home screen settle before the pen sends anything.
        later(5000);

        // sendCodes reports whether it could send; the code must then reach the page as its int
        // extra.
        assertTrue(pen.sendCodes(70123));
        idle();
        // getNextStartedActivityForResult removes the intent it returns, so the later null means
        // no further activity was started.
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TalkingActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals(70123, page.intent.getIntExtra("code", 0));
        // While the page is open, MainActivity opens no other: the codes are the page's.
        pen.sendCodes(70124);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void framesAreJoinedAcrossNotificationsAndSplitWhereOneHoldsMore() {
        BlePen pen = linkedPen();
        // Each code frame is ten bytes; 0xF0000001 is a negative int, so its top bit must survive
        // decoding.
        byte[] a = BlePen.codeFrame(0x01020304);
        byte[] b = BlePen.codeFrame(7);
        byte[] c = BlePen.codeFrame(0xF0000001);
        // Trace: the first notification holds a's first five bytes, the second holds a's last five
        // and b's first eight, and the third holds b's last two and all of c, so one frame ends
        // mid-notification and two end in one.
        pen.sendReaderPieces(Arrays.copyOfRange(a, 0, 5), join(Arrays.copyOfRange(a, 5, 10), Arrays.copyOfRange(b, 0, 8)),
                join(Arrays.copyOfRange(b, 8, 10), c));
        idle();
        assertEquals(Arrays.asList(0x01020304, 7, 0xF0000001), codes);

        // A burst of three codes comes as 20 + 10 bytes.
        pen.sendCodes(11, 12, 13);
        idle();
        assertEquals(Arrays.asList(0x01020304, 7, 0xF0000001, 11, 12, 13), codes);
    }

    @Test
    public void onlyWellFormedCodeFramesAreDecoded() {
        BlePen pen = linkedPen();
        // 01 02 03 04 sum to 0x0A: the checksum is its inverse, F5.
        byte[] good = {0x10, (byte) 0x80, 0x07, (byte) 0xCC, 1, 2, 3, 4, (byte) 0xF5, 0x33};
        // Each copy changes a single byte of good: the checksum, the last byte, the fourth byte or
        // the second byte; only the unchanged frame, sent last, yields a code.
        byte[] badSum = good.clone();
        badSum[8] = (byte) 0xF4;
        byte[] badEnd = good.clone();
        badEnd[9] = 0x34;
        byte[] badStart = good.clone();
        badStart[3] = (byte) 0xCD;
        byte[] notACodeFrame = good.clone();
        notACodeFrame[1] = 0x00;
        pen.sendReaderPieces(badSum, badEnd, badStart, notACodeFrame, good);
        idle();
        assertEquals(Arrays.asList(0x01020304), codes);
    }

    /** A frame with a two-byte length whose first notification holds the header and length alone. */
    @Test
    public void aHeaderAloneInItsNotificationStartsTheFrame() {
        BlePen pen = linkedPen();
        // Bytes 3 to 9 of a code frame, seven bytes in all, as the header's length bytes 00 07
        // announce.
        byte[] payload = Arrays.copyOfRange(BlePen.codeFrame(0x0A0B0C0D), 3, 10);
        pen.sendReaderPieces(new byte[]{0x10, (byte) 0x81, 0x00, 0x07}, payload);
        // The code sent after it shows that parsing is back at a frame boundary.
        pen.sendCodes(21);
        idle();
        assertEquals(Arrays.asList(0x0A0B0C0D, 21), codes);
    }

    /** The app's own link to the pen (JYPenApi.connect with the scan result), without the screens. */
    private BlePen linkedPen() {
        // The listener is added before connect so that no code is missed; found.get(0) fails if
        // the scan saw no pen.
        phoneReady();
        ViseBluetooth.getInstance().init(app());
        BlePen pen = new BlePen("TalkingPen", PEN, 3008);
        pen.powerOn();
        List<ScanResult> found = new ArrayList<>();
        ScanCallback scan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                found.add(result);
            }
        };
        ViseBluetooth.getInstance().startLeScan(scan);
        idle();
        ViseBluetooth.getInstance().stopLeScan(scan);
        JYPenApi.getInstance().addOnReceiveListener(codes::add);
        JYPenApi.getInstance().connect(found.get(0));
        idle();
        assertTrue(JYPenApi.getInstance().isConnect());
        return pen;
    }

    private static byte[] join(byte[] x, byte[] y) {
        // Copies x with room for y, then writes y after it.
        byte[] out = Arrays.copyOf(x, x.length + y.length);
        System.arraycopy(y, 0, out, x.length, y.length);
        return out;
    }
}
