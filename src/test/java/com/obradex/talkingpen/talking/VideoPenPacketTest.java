package com.obradex.talkingpen.talking;

import static com.obradex.talkingpen.talking.TestBookPackage.AUDIO;
import static com.obradex.talkingpen.talking.TestBookPackage.IMAGE;
import static com.obradex.talkingpen.talking.TestBookPackage.ONLINE;
import static com.obradex.talkingpen.talking.TestBookPackage.VIDEO;
import static com.obradex.talkingpen.talking.TestBookPackage.clip;
import static com.obradex.talkingpen.talking.TestBookPackage.le;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.videopen.VideoPenPacket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Reading book packages: the layout, little-endian integers, and the forms that are refused. */
public class VideoPenPacketTest extends AppTestBase {
    private final File device = new File(RuntimeEnvironment.getApplication().getFilesDir(), "device");
    private final File folder = new File(device, "videoPen");
    private final VideoPenPacket packet = new VideoPenPacket(RuntimeEnvironment.getApplication());

    @Test
    public void readsEachPackageOfTheFolderIntoCodesAndTheirResources() throws Exception {
        byte[] stored = clip(2, 700);
        TestBookPackage a = new TestBookPackage(1001)
                .add(0, 11, AUDIO, clip(1, 300))
                .stored(0, 11, VIDEO, stored)
                .url(0, 12, "http://127.0.0.1:8080/a.mp4")
                .empty(0, 13)
                .add(0, 0x01020304, AUDIO, clip(3, 10));
        File fileA = a.save(folder, "a.pkg");
        new TestBookPackage(1002).add(0, 11, IMAGE, clip(4, 50)).save(folder, "b.pkg");

        assertEquals(2, packet.readAll(device.getPath()));

        VideoPenPacket.MediaItem item = packet.getCodeMap().get(1001).get(0).get(11);
        assertEquals(fileA.getPath(), item.path);
        assertEquals(2, item.resList.size());
        assertResource(AUDIO, a.offset(0), 300, item.resList.get(0));
        assertResource(VIDEO, a.offset(1), 700, item.resList.get(1));
        byte[] bytes = Files.readAllBytes(fileA.toPath());
        int at = (int) a.offset(1);
        assertArrayEquals(stored, Arrays.copyOfRange(bytes, at, at + stored.length));
        assertEquals("http://127.0.0.1:8080/a.mp4", packet.getCodeMap().get(1001).get(0).get(12).path);
        assertNull(packet.getCodeMap().get(1001).get(0).get(13));
        assertEquals(List.of(11, 12, 0x01020304), packet.getCodeIndexMap().get(1001).get(0));
        assertEquals(device.getPath(), packet.getDevicePathMap().get(1001));
        assertEquals(IMAGE, packet.getCodeMap().get(1002).get(0).get(11).resList.get(0).type);
    }

    @Test
    public void brokenPackagesAddNoCodesAndTheOthersStillLoad() throws Exception {
        assertEquals(0, packet.readAll(device.getPath()));

        new TestBookPackage(1003).add(0, 11, AUDIO, clip(1, 30)).save(folder, "good.pkg");
        byte[] whole = new TestBookPackage(5000).add(0, 11, AUDIO, clip(1, 30)).add(1, 11, AUDIO, clip(2, 30)).bytes();
        write("header.pkg", Arrays.copyOf(whole, 10));
        // The first language is whole, the second stops inside its resource.
        write("body.pkg", Arrays.copyOf(whole, whole.length - 40));
        // An online resource claiming more URL bytes than the file holds.
        ByteArrayOutputStream url = new ByteArrayOutputStream();
        url.writeBytes(Arrays.copyOf(new TestBookPackage(5001).url(0, 11, "http://x").bytes(), 16 + 8 + 8 + 8 + 4));
        url.writeBytes(le(8, 0));
        url.writeBytes(le(8, 1000));
        url.write(1);
        url.writeBytes("http://x".getBytes());
        write("url.pkg", url.toByteArray());
        // No language at all: read, but no book.
        write("nolang.pkg", Arrays.copyOf(new TestBookPackage(5002).bytes(), 24));

        assertEquals(2, packet.readAll(device.getPath()));
        assertEquals(1, packet.getCodeMap().size());
        assertEquals(1003, packet.getCodeMap().keyAt(0));
        assertEquals(1, packet.getCodeIndexMap().size());
    }

    private void write(String name, byte[] bytes) throws Exception {
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), bytes);
    }

    private static void assertResource(int type, long offset, long len, VideoPenPacket.ResourceItem r) {
        assertEquals(type, r.type);
        assertEquals(offset, r.offset);
        assertEquals(len, r.len);
    }
}
