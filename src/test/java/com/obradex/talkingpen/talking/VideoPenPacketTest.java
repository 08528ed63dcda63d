/*
 * Checks how VideoPenPacket reads book packages, and how two readers serve a byte range of a file.
 * readAll is given a device folder, reads each package in its videoPen subfolder, and returns how
 * many it read. It fills maps keyed by book id: the media items per language and code, each
 * language's ordered code list, and the device path. BookPackages builds the packages and reports
 * each resource's offset, so the tests compare positions without hard-coded numbers. ImageUtil and
 * WebViewClientEx are then checked for reading from an offset, with and without a length.
 */
package com.obradex.talkingpen.talking;

import static com.obradex.talkingpen.host.BookPackages.IMAGE;
import static com.obradex.talkingpen.host.BookPackages.SOUND;
import static com.obradex.talkingpen.host.BookPackages.VIDEO;
import static com.obradex.talkingpen.host.BookPackages.clip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.host.BookPackages;
import com.obradex.talkingpen.videopen.VideoPenPacket;
import com.obradex.talkingpen.videopen.WebViewClientEx;
import com.obradex.talkingpen.videopen.util.ImageUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Reading book packages: the layout, little-endian integers, and the forms that are refused. */
public class VideoPenPacketTest extends AppTestBase {
    /**
     * readAll gets this path and reads the packages in its videoPen child, the folder below.
     */
    private final File device = new File(RuntimeEnvironment.getApplication().getFilesDir(), "device");
    private final File folder = new File(device, "videoPen");
    private final VideoPenPacket packet = new VideoPenPacket(RuntimeEnvironment.getApplication());

    @Test
    public void readsEachPackageOfTheFolderIntoCodesAndTheirResources() throws Exception {
        byte[] stored = clip(2, 700);
        // Code 11 has a sound and a stored video, 12 an online URL, 13 no resource, and the last
        // code has four different bytes, so a wrong byte order would read a different number.
        BookPackages a = new BookPackages(1001)
                .add(11, SOUND, clip(1, 300))
                .stored(11, VIDEO, stored)
                .url(12, "http://127.0.0.1:8080/a.mp4")
                .code(13, null, null, null)
                .add(0x01020304, SOUND, clip(3, 10));
        File fileA = a.writeTo(new File(folder, "a.pkg"));
        new BookPackages(1002).add(11, IMAGE, clip(4, 50)).writeTo(new File(folder, "b.pkg"));

        // Two packages give a count of 2.
        assertEquals(2, packet.readAll(device.getPath()));

        // The maps go book id, then language index (0 is the first), then code.
        VideoPenPacket.MediaItem item = packet.getCodeMap().get(1001).get(0).get(11);
        assertEquals(fileA.getPath(), item.path);
        assertEquals(2, item.resList.size());
        // BookPackages numbers resources in the order they are added: 0 is the sound, 1 the stored
        // video.
        assertResource(SOUND, a.offset(0), 300, item.resList.get(0));
        assertResource(VIDEO, a.offset(1), 700, item.resList.get(1));
        byte[] bytes = Files.readAllBytes(fileA.toPath());
        // The stored video's bytes must sit unchanged at its reported offset.
        int at = (int) a.offset(1);
        assertArrayEquals(stored, Arrays.copyOfRange(bytes, at, at + stored.length));
        assertEquals("http://127.0.0.1:8080/a.mp4", packet.getCodeMap().get(1001).get(0).get(12).path);
        // Code 13 has no resource, so it gets no media item.
        assertNull(packet.getCodeMap().get(1001).get(0).get(13));
        // The ordered list keeps the order the codes were added and leaves out 13, which has
        // nothing to play.
        assertEquals(List.of(11, 12, 0x01020304), packet.getCodeIndexMap().get(1001).get(0));
        assertEquals(device.getPath(), packet.getDevicePathMap().get(1001));
        assertEquals(IMAGE, packet.getCodeMap().get(1002).get(0).get(11).resList.get(0).type);
    }

    @Test
    public void brokenPackagesAddNoCodesAndTheOthersStillLoad() throws Exception {
        // The folder does not exist yet, so nothing is read.
        assertEquals(0, packet.readAll(device.getPath()));

        new BookPackages(1003).add(11, SOUND, clip(1, 30)).writeTo(new File(folder, "good.pkg"));
        // Two languages with one 30-byte sound each; the cuts below stop in the header and inside
        // the second resource.
        byte[] whole = new BookPackages(5000).add(11, SOUND, clip(1, 30)).language(1).add(11, SOUND, clip(2, 30)).build();
        write("header.pkg", Arrays.copyOf(whole, 10));
        // The first language is whole, the second stops inside its resource.
        write("body.pkg", Arrays.copyOf(whole, whole.length - 40));
        // An online resource claiming more URL bytes than the file holds.
        ByteArrayOutputStream url = new ByteArrayOutputStream();
        // The first 16+8+8+8+4 = 44 bytes of a one-URL package are kept, then two little-endian
        // longs (0 and 1000), a byte 1 and the eight URL bytes are appended, so 1000 claims far
        // more than follows.
        url.writeBytes(Arrays.copyOf(new BookPackages(5001).url(11, "http://x").build(), 16 + 8 + 8 + 8 + 4));
        url.writeBytes(le(0));
        url.writeBytes(le(1000));
        url.write(1);
        url.writeBytes("http://x".getBytes());
        write("url.pkg", url.toByteArray());
        // No language at all: read, but no book.
        write("nolang.pkg", Arrays.copyOf(new BookPackages(5002).build(), 24));

        // good.pkg and nolang.pkg count as read, but only book 1003 gets codes.
        assertEquals(2, packet.readAll(device.getPath()));
        assertEquals(1, packet.getCodeMap().size());
        assertEquals(1003, packet.getCodeMap().keyAt(0));
        assertEquals(1, packet.getCodeIndexMap().size());
    }

    @Test
    public void anImageWithNoLengthIsReadToTheEndOfItsFile() throws Exception {
        byte[] bytes = clip(5, 3000);
        write("image.bin", bytes);
        ImageUtil image = new ImageUtil();
        image.setPath(new File(folder, "image.bin").getPath());
        // With no length set, the read runs from offset 100 to the end: bytes 100 to 2999, 2900 in
        // all.
        image.setOffset(100);
        assertArrayEquals(Arrays.copyOfRange(bytes, 100, 3000), image.readStream());
    }

    @Test
    public void flashAtTheStartOfItsFileIsServedFromItsRange() throws Exception {
        byte[] bytes = clip(6, 1000);
        write("flash.bin", bytes);
        WebViewClientEx client = new WebViewClientEx(null);
        // Offset 0 and length 300 serve exactly the file's first 300 bytes.
        client.setOffset(0);
        client.setLen(300);
        // Only the URL's file path picks the file; the view is not needed.
        WebResourceResponse response = client.shouldInterceptRequest(null, "file://" + new File(folder, "flash.bin").getPath());
        assertNotNull(response);
        assertArrayEquals(Arrays.copyOf(bytes, 300), response.getData().readAllBytes());
    }

    private void write(String name, byte[] bytes) throws Exception {
        // Files.write needs the folder to exist.
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), bytes);
    }

    /** A long as the package holds it, little-endian. */
    private static byte[] le(long value) {
        // Eight bytes, lowest first: 1000 (0x3E8) becomes E8 03 followed by six zeros.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
    }

    private static void assertResource(int type, long offset, long len, VideoPenPacket.ResourceItem r) {
        assertEquals(type, r.type);
        assertEquals(offset, r.offset);
        assertEquals(len, r.len);
    }
}
