package com.obradex.talkingpen.talking.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.videopen.util.PenInformation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The pen-key decoders: which one the pen's customer code picks, and what each makes of frames. */
public class KeyDecoderTest extends AppTestBase {
    private final PenInformation pen = PenInformation.getInstance(RuntimeEnvironment.getApplication());
    private final List<String> got = new ArrayList<>();
    /**
     * Each message is recorded as "what:arg1"; handled() runs the main looper so posted messages
     * arrive.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            got.add(msg.what + ":" + msg.arg1);
        }
    };

    private void feed(KeyBase key, int... values) {
        for (int v : values) {
            key.put(pen, v);
        }
    }

    /** The messages handled since the last call. */
    private List<String> handled() {
        idle();
        List<String> out = new ArrayList<>(got);
        got.clear();
        return out;
    }

    private static List<String> list(String... s) {
        return java.util.Arrays.asList(s);
    }

    @Test
    public void customerCodePicksTheDecoder() {
        // The shipped config (assets/YueDong/config.xml) is customer code 0.
        assertEquals(0, pen.getCode());
        // Customer codes 0 and 6 both give the DY decoder.
        assertTrue(KeyFactory.create(pen.getCode(), handler) instanceof DYRuleKey);
        assertTrue(KeyFactory.create(6, handler) instanceof DYRuleKey);
        assertTrue(KeyFactory.create(3, handler) instanceof FirstRuleKey);
        assertTrue(KeyFactory.create(7, handler) instanceof WirelessPenKey);
        // Both 7 and -1 give the wireless pen decoder.
        assertTrue(KeyFactory.create(-1, handler) instanceof WirelessPenKey);
    }

    @Test
    public void dyRuleKeyDecodesCheckedFrames() {
        KeyBase key = new DYRuleKey(handler);
        // Length 3, digits 1 2 3 0 0, check (1+2+3) % 8 = 6; each value offset by 7.
        feed(key, 10, 8, 9, 10, 7, 7, 13);
        assertEquals(list("1:123"), handled());
        // A wrong check drops the frame; the next frame starts clean.
        feed(key, 10, 8, 9, 10, 7, 7, 14);
        // 12 - 7 = 5 digits: 9 8 7 6 5, sum 35, 35 % 8 = 3 = 10 - 7.
        feed(key, 12, 16, 15, 14, 13, 12, 10);
        assertEquals(list("1:98765"), handled());
        // All-zero digits, and a length over five, give nothing.
        feed(key, 8, 7, 7, 7, 7, 7, 7);
        // 13 - 7 = 6 digits is over five, though the check 1 matches.
        feed(key, 13, 8, 7, 7, 7, 7, 8);
        assertEquals(list(), handled());
    }

    @Test
    public void firstRuleKeyDecodesCheckedFrames() {
        KeyBase key = new FirstRuleKey(handler);
        // Length 2, digits 4 5 0 0 0, check 9 % 8 = 1.
        feed(key, 9, 11, 12, 7, 7, 7, 8);
        assertEquals(list("1:45"), handled());
        // Check 9 - 7 = 2 is wrong; then a count of six, then all zero digits.
        feed(key, 9, 11, 12, 7, 7, 7, 9);
        feed(key, 7 + 6, 11, 12, 7, 7, 7, 8);
        feed(key, 8, 7, 7, 7, 7, 7, 7);
        assertEquals(list(), handled());
    }

    private static int[] frame(int... content) {
        // Start bytes 20 27, five content bytes, end bytes 3B 0B.
        int[] f = new int[9];
        f[0] = 0x20;
        f[1] = 0x27;
        System.arraycopy(content, 0, f, 2, 5);
        f[7] = 0x3B;
        f[8] = 0x0B;
        return f;
    }

    @Test
    public void wirelessPenKeyFramesNumbers() {
        KeyBase key = new WirelessPenKey(handler);
        // Bytes before a start marker are skipped; content digits are offset by 7.
        feed(key, 0x01, 0x27);
        // 0x08 to 0x0C less 7 give the digits 1 to 5.
        feed(key, frame(0x08, 0x09, 0x0A, 0x0B, 0x0C));
        assertEquals(list("1:12345"), handled());
        // The second start marker pair, 22 22.
        feed(key, 0x22, 0x22, 0x07, 0x07, 0x07, 0x08, 0x10, 0x3B, 0x0B);
        assertEquals(list("1:19"), handled());
        // A wrong end byte, or a start byte of the other pair, drops the frame.
        feed(key, 0x20, 0x27, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x3B, 0x0C);
        feed(key, 0x20, 0x22, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x3B, 0x0B);
        assertEquals(list(), handled());
        // A newer number replaces one not yet handled.
        feed(key, frame(0x07, 0x07, 0x07, 0x07, 0x08));
        // Both arrive before the looper runs, so only 2 is handled.
        feed(key, frame(0x07, 0x07, 0x07, 0x07, 0x09));
        assertEquals(list("1:2"), handled());
    }

    @Test
    public void wirelessPenKeyFunctionKeysAndHold() {
        KeyBase key = new WirelessPenKey(handler);
        int[] playPause = frame(0x0D, 0x09, 0x07, 0x0A, 0x10);
        int[] lowBattery = frame(0x0D, 0x09, 0x09, 0x09, 0x10);
        int[] hold = frame(0x0D, 0x09, 0x09, 0x0A, 0x07);
        feed(key, playPause);
        // Each function frame gives its own message with arg 0.
        feed(key, frame(0x0D, 0x09, 0x07, 0x0B, 0x09));
        assertEquals(list("14:0", "17:0"), handled());
        feed(key, frame(0x0D, 0x09, 0x07, 0x0B, 0x0A));
        feed(key, frame(0x0D, 0x09, 0x07, 0x09, 0x07));
        feed(key, frame(0x0D, 0x09, 0x09, 0x0A, 0x08));
        assertEquals(list("16:0", "11:0", "15:0"), handled());
        // Low battery is sent once while one is still waiting.
        feed(key, lowBattery);
        // The second is dropped because the first is still waiting.
        feed(key, lowBattery);
        assertEquals(list("13:0"), handled());

        // Hold turns the function keys off (arg 1); numbers and low battery still pass.
        feed(key, hold);
        feed(key, playPause);
        feed(key, frame(0x07, 0x07, 0x07, 0x08, 0x07));
        feed(key, lowBattery);
        assertEquals(list("18:1", "1:10", "13:0"), handled());
        // Hold again turns them back on (arg 0).
        feed(key, hold);
        feed(key, playPause);
        assertEquals(list("18:0", "14:0"), handled());
    }
}
