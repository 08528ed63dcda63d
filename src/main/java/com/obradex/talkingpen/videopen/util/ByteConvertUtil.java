package com.obradex.talkingpen.videopen.util;

/**
 * Decodes the integer fields of a book package (see VideoPenPacket).
 */
public class ByteConvertUtil {
	// Byte order: little-endian (least significant byte first), the order this vendor's pen protocols use.

	private ByteConvertUtil() {
	}

	/** Two bytes to a short, e.g. {0x34, 0x12} gives 0x1234. */
	public static short byteArrayToShort(byte[] bytes) {
		// Masking with 0xFF stops a negative byte from sign-extending into the high bits. The
		// arrays must be at least as long as the type, and only the first bytes are read.
		return (short) ((bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8));
	}

	/** Four bytes to an int, e.g. {0xE9, 0x03, 0, 0} gives 1001. */
	public static int byteArrayToInt(byte[] bytes) {
		return (bytes[0] & 0xFF)
				| ((bytes[1] & 0xFF) << 8)
				| ((bytes[2] & 0xFF) << 16)
				| ((bytes[3] & 0xFF) << 24);
	}

	/** Eight bytes to a long, low byte first. */
	public static long byteArrayToLong(byte[] bytes) {
		long value = 0;
		for (int i = 7; i >= 0; i--) {
			// The loop starts at bytes[7] so that after eight shifts bytes[0] ends up in the
			// lowest eight bits.
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}
}
