package com.obradex.talkingpen.talking;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a book package in the layout VideoPenPacket reads, integers little-endian as
 * ByteConvertUtil decodes them: a 16-byte header, then the book code and per language its codes,
 * per code its resources (type, offset, len, flag). A resource's bytes follow its record (flag 0)
 * or, for {@link #stored}, lie after the index (flag 1); offsets are absolute in the file.
 */
final class TestBookPackage {
    static final int IMAGE = 1;
    static final int AUDIO = 2;
    static final int VIDEO = 3;
    static final int ONLINE = 5;

    private static final class Res {
        final int type;
        final byte[] data;
        final boolean inline;

        Res(int type, byte[] data, boolean inline) {
            this.type = type;
            this.data = data;
            this.inline = inline;
        }
    }

    private final int bookCode;
    private final Map<Integer, Map<Integer, List<Res>>> langs = new LinkedHashMap<>();
    /** Absolute offset of each resource's bytes, in file order. */
    private final List<Long> offsets = new ArrayList<>();

    TestBookPackage(int bookCode) {
        this.bookCode = bookCode;
    }

    /** Adds a resource whose bytes follow its record. */
    TestBookPackage add(int lang, int code, int type, byte[] data) {
        return res(lang, code, new Res(type, data, true));
    }

    /** Adds a resource whose bytes are stored after the index. */
    TestBookPackage stored(int lang, int code, int type, byte[] data) {
        return res(lang, code, new Res(type, data, false));
    }

    /** Adds an online resource: its URL follows the record. */
    TestBookPackage url(int lang, int code, String url) {
        return res(lang, code, new Res(ONLINE, url.getBytes(StandardCharsets.UTF_8), true));
    }

    /** Adds a code with no resources. */
    TestBookPackage empty(int lang, int code) {
        langs.computeIfAbsent(lang, l -> new LinkedHashMap<>()).computeIfAbsent(code, c -> new ArrayList<>());
        return this;
    }

    private TestBookPackage res(int lang, int code, Res res) {
        langs.computeIfAbsent(lang, l -> new LinkedHashMap<>()).computeIfAbsent(code, c -> new ArrayList<>()).add(res);
        return this;
    }

    /** The absolute offset of the n-th resource in file order (valid after {@link #bytes}). */
    long offset(int n) {
        return offsets.get(n);
    }

    byte[] bytes() {
        // Pass 1 sizes the index, so that stored bytes can be placed after it.
        long indexEnd = 16 + 8;
        for (Map<Integer, List<Res>> codes : langs.values()) {
            indexEnd += 8;
            for (List<Res> list : codes.values()) {
                indexEnd += 8;
                for (Res r : list) {
                    indexEnd += 21 + (r.inline ? r.data.length : 0);
                }
            }
        }
        offsets.clear();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        out.writeBytes("DYCXVPBD".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(le(2, 0));
        out.writeBytes(le(4, 1));
        out.writeBytes(le(2, 0));
        out.writeBytes(le(4, bookCode));
        out.writeBytes(le(4, langs.size()));
        for (Map.Entry<Integer, Map<Integer, List<Res>>> lang : langs.entrySet()) {
            out.writeBytes(le(4, lang.getKey()));
            out.writeBytes(le(4, lang.getValue().size()));
            for (Map.Entry<Integer, List<Res>> code : lang.getValue().entrySet()) {
                out.writeBytes(le(4, code.getKey()));
                out.writeBytes(le(4, code.getValue().size()));
                for (Res r : code.getValue()) {
                    long at = r.inline ? out.size() + 21 : indexEnd + tail.size();
                    offsets.add(at);
                    out.writeBytes(le(4, r.type));
                    out.writeBytes(le(8, r.type == ONLINE ? 0 : at));
                    out.writeBytes(le(8, r.data.length));
                    out.write(r.inline ? 0 : 1);
                    (r.inline ? out : tail).writeBytes(r.data);
                }
            }
        }
        out.writeBytes(tail.toByteArray());
        return out.toByteArray();
    }

    File save(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(bytes());
        }
        return file;
    }

    static byte[] le(int size, long value) {
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value);
        byte[] out = new byte[size];
        System.arraycopy(b.array(), 0, out, 0, size);
        return out;
    }

    /** Distinct bytes standing for a media clip (the media shadows do not decode them). */
    static byte[] clip(int seed, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (seed * 31 + i);
        }
        return b;
    }
}
