package com.obradex.talkingpen.talking.ble;

import static org.junit.Assert.assertEquals;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.videopen.util.PenInformation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The code frames of the pen's Bluetooth board: AE ... EA. */
public class CodeParserTest extends AppTestBase {
    private final List<Integer> codes = new ArrayList<>();

    /**
     * Values are cut to bytes, so 0xAE and the other frame bytes above 0x7F pass as negative
     * bytes.
     */
    private void feed(CodeParser parser, int... bytes) {
        for (int b : bytes) {
            parser.put((byte) b);
        }
    }

    @Test
    public void aeParserReadsLengthFramedCodes() {
        CodeParser parser = new AECodeParser();
        parser.setListener(codes::add);
        // Noise, then AE, an opcode, length 2, data little-endian, EA.
        feed(parser, 0x00, 0xEA, 0xAE, 0x05, 0x02, 0x34, 0x92, 0xEA);
        // Length 0 gives code 0; a wrong end byte drops the frame.
        feed(parser, 0xAE, 0x05, 0x00, 0xEA);
        feed(parser, 0xAE, 0x05, 0x01, 0x07, 0xEB);
        // Opcode 0x01 is also accepted; three data bytes give 0x030201.
        feed(parser, 0xAE, 0x01, 0x03, 0x01, 0x02, 0x03, 0xEA);
        assertEquals(Arrays.asList(0x9234, 0, 0x030201), codes);
    }

    @Test
    public void dyParserChecksTheSum() {
        CodeParser parser = new DYCodeParser();
        parser.setListener(codes::add);
        // AE, three data bytes (first is least significant), checksum making the byte sum 0, EA.
        feed(parser, 0x11, 0xAE, 0x01, 0x02, 0x03, 0xFA, 0xEA);
        // A bad checksum or end byte drops the frame.
        feed(parser, 0xAE, 0x01, 0x02, 0x03, 0xFB, 0xEA);
        feed(parser, 0xAE, 0x01, 0x02, 0x03, 0xFA, 0xEB);
        // FF + 00 + 80 + 81 = 0x200, also 0 in a byte; the code is 0x8000FF.
        feed(parser, 0xAE, 0xFF, 0x00, 0x80, 0x81, 0xEA);
        assertEquals(Arrays.asList(0x030201, 0x8000FF), codes);

        // The whole-buffer form reads the last data byte as least significant; -1 is a failure.
        PenInformation.getInstance(RuntimeEnvironment.getApplication());
        // The same bytes that streamed as 0x030201 read here as 0x010203.
        assertEquals(0x010203, DYCodeParser.parse(new byte[] {(byte) 0xAE, 1, 2, 3, (byte) 0xFA, (byte) 0xEA}));
        assertEquals(-1, DYCodeParser.parse(new byte[] {(byte) 0xAE, 1, 2, 3, (byte) 0xFB, (byte) 0xEA}));
        assertEquals(-1, DYCodeParser.parse(new byte[] {(byte) 0xAF, 1, 2, 3, (byte) 0xFA, (byte) 0xEA}));
        // The sum 01 + 02 + FD is 0x100, yet two data bytes are refused.
        assertEquals(-1, DYCodeParser.parse(new byte[] {(byte) 0xAE, 1, 2, (byte) 0xFD, (byte) 0xEA}));
    }
}
