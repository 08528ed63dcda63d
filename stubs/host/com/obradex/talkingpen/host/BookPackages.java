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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A book package, built from a description:
 * {@code new BookPackages(1001).version(2).code(1234, image, sound, null).build()}.
 * <p>
 * Layout (integers little-endian as ByteConvertUtil reads them): header
 * "DYCXVPBD", customer code (short), version (int), reserved (short); then bookCode, its languages
 * (language() chooses the one codes go to, 0 at first), per language its codes, and per code its
 * resources (type, offset, len, flag). Flag 0: the bytes follow the record, so offset is the
 * position right after the flag byte; flag 1 (stored()): they lie after the index. Offsets are
 * absolute in the file. Types: 1 image, 2 sound, 3 video, 5 online (a URL follows, offset 0).
 */
public class BookPackages {
    public static final int IMAGE = 1;
    public static final int SOUND = 2;
    public static final int VIDEO = 3;
    public static final int ONLINE = 5;

    private static final class Resource {
        final int type;
        final byte[] bytes;
        final boolean stored;

        Resource(int type, byte[] bytes, boolean stored) {
            this.type = type;
            this.bytes = bytes;
            this.stored = stored;
        }
    }

    private final int bookCode;
    private int version = 1;
    private final Map<Integer, Map<Integer, List<Resource>>> languages = new LinkedHashMap<>();
    private int language;
    /** The offset of each resource in file order, as the last build() placed it. */
    private final List<Long> offsets = new ArrayList<>();

    public BookPackages(int bookCode) {
        this.bookCode = bookCode;
    }

    public BookPackages version(int version) {
        this.version = version;
        return this;
    }

    /** The language the codes added next belong to. */
    public BookPackages language(int language) {
        this.language = language;
        return this;
    }

    /** Adds a code with its image, sound and video bytes; null leaves a kind out. */
    public BookPackages code(int code, byte[] image, byte[] sound, byte[] video) {
        resources(code);
        byte[][] kinds = {image, sound, video};
        for (int type = IMAGE; type <= VIDEO; type++) {
            if (kinds[type - 1] != null) {
                add(code, type, kinds[type - 1]);
            }
        }
        return this;
    }

    /** Adds a resource of the code whose bytes follow its record. */
    public BookPackages add(int code, int type, byte[] bytes) {
        resources(code).add(new Resource(type, bytes, false));
        return this;
    }

    /** Adds a resource of the code whose bytes lie after the index. */
    public BookPackages stored(int code, int type, byte[] bytes) {
        resources(code).add(new Resource(type, bytes, true));
        return this;
    }

    /** Adds an online resource of the code: its URL follows the record. */
    public BookPackages url(int code, String url) {
        return add(code, ONLINE, url.getBytes(StandardCharsets.UTF_8));
    }

    private List<Resource> resources(int code) {
        return languages.computeIfAbsent(language, l -> new LinkedHashMap<>()).computeIfAbsent(code, c -> new ArrayList<>());
    }

    /** The offset of the n-th resource in file order, after build(). */
    public long offset(int n) {
        return offsets.get(n);
    }

    public byte[] build() {
        // The index's size first, so that stored bytes can be placed after it.
        long indexEnd = 16 + 8;
        for (Map<Integer, List<Resource>> codes : languages.values()) {
            indexEnd += 8;
            for (List<Resource> resources : codes.values()) {
                indexEnd += 8;
                for (Resource r : resources) {
                    indexEnd += 4 + 8 + 8 + 1 + (r.stored ? 0 : r.bytes.length);
                }
            }
        }
        offsets.clear();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        write(out, "DYCXVPBD".getBytes(StandardCharsets.US_ASCII));
        write(out, le(2).putShort((short) 0).array());
        writeInt(out, version);
        write(out, le(2).putShort((short) 0).array());
        writeInt(out, bookCode);
        writeInt(out, languages.size());
        for (Map.Entry<Integer, Map<Integer, List<Resource>>> language : languages.entrySet()) {
            writeInt(out, language.getKey());
            writeInt(out, language.getValue().size());
            for (Map.Entry<Integer, List<Resource>> code : language.getValue().entrySet()) {
                writeInt(out, code.getKey());
                writeInt(out, code.getValue().size());
                for (Resource r : code.getValue()) {
                    long offset = r.stored ? indexEnd + tail.size() : out.size() + 4 + 8 + 8 + 1;
                    offsets.add(offset);
                    writeInt(out, r.type);
                    write(out, le(8).putLong(r.type == ONLINE ? 0 : offset).array());
                    write(out, le(8).putLong(r.bytes.length).array());
                    out.write(r.stored ? 1 : 0);
                    write(r.stored ? tail : out, r.bytes);
                }
            }
        }
        write(out, tail.toByteArray());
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

    /** A 32x32 PNG of the colour (0xRRGGBB). */
    public static byte[] image(int rgb) {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                img.setRGB(x, y, rgb);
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

    /** Distinct bytes standing for a media clip (the media shadows do not decode them). */
    public static byte[] clip(int seed, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (seed * 31 + i);
        }
        return b;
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
