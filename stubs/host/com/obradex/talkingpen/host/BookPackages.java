// Stands in for the vendor's book publishing tools: writes a video book package (the file VideoPenPacket reads).
package com.obradex.talkingpen.host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * A book package, built from a description:
 * {@code new BookPackages(1001).version(2).code(1234, image, sound, null).build()}.
 * <p>
 * Layout (analysis/talking.md §2, integers little-endian as ByteConvertUtil reads them): header
 * "DYCXVPBD", customer code (short), version (int), reserved (short); then bookCode, one language
 * (code 0), its codes, and per code its resources (type, offset, len, flag 0) each followed by its
 * bytes inline, so offset is the position right after the flag byte. Types: 1 image, 2 sound, 3 video.
 * The app's ImageUtil misreads image slices under 1024 bytes unless they end the file; image() makes
 * larger ones.
 */
public class BookPackages {
    public static final int IMAGE = 1;
    public static final int SOUND = 2;
    public static final int VIDEO = 3;

    private final int bookCode;
    private int version = 1;
    private final List<Integer> codes = new ArrayList<>();
    private final List<byte[][]> resources = new ArrayList<>();

    public BookPackages(int bookCode) {
        this.bookCode = bookCode;
    }

    public BookPackages version(int version) {
        this.version = version;
        return this;
    }

    /** Adds a code with its image, sound and video bytes; null leaves a kind out. */
    public BookPackages code(int code, byte[] image, byte[] sound, byte[] video) {
        codes.add(code);
        resources.add(new byte[][]{image, sound, video});
        return this;
    }

    public byte[] build() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "DYCXVPBD".getBytes(StandardCharsets.US_ASCII));
        write(out, le(2).putShort((short) 0).array());
        writeInt(out, version);
        write(out, le(2).putShort((short) 0).array());
        writeInt(out, bookCode);
        writeInt(out, 1);          // languages
        writeInt(out, 0);          // language code
        writeInt(out, codes.size());
        for (int i = 0; i < codes.size(); i++) {
            byte[][] res = resources.get(i);
            int count = 0;
            for (byte[] r : res) {
                if (r != null) {
                    count++;
                }
            }
            writeInt(out, codes.get(i));
            writeInt(out, count);
            for (int type = IMAGE; type <= VIDEO; type++) {
                byte[] bytes = res[type - 1];
                if (bytes == null) {
                    continue;
                }
                writeInt(out, type);
                long offset = out.size() + 8 + 8 + 1;
                write(out, le(8).putLong(offset).array());
                write(out, le(8).putLong(bytes.length).array());
                out.write(0);      // flag 0: the bytes follow here
                write(out, bytes);
            }
        }
        return out.toByteArray();
    }

    public File writeTo(File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(build());
        }
        return file;
    }

    /** A 32x32 PNG of the colour (0xRRGGBB) with some noise, so it is over 1 KiB. */
    public static byte[] image(int rgb) {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(rgb);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                img.setRGB(x, y, rgb ^ (random.nextInt() & 0x3f3f3f));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A WAV file (8 kHz, 8-bit mono) of a tone. */
    public static byte[] sound(int hz, int millis) {
        int n = 8000 * millis / 1000;
        ByteBuffer b = le(44 + n);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        }
        return b.array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        write(out, le(4).putInt(value).array());
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
