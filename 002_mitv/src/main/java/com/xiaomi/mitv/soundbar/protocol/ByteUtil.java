package com.xiaomi.mitv.soundbar.protocol;

public class ByteUtil {
	/*
	 * return the low four bit of a byte
	 */
	public static final int low4(byte b) {
		return b & 0x000F;
	}

	/*
	 * return the high four bit of a byte
	 */
	public static final int high4(byte b) {
		return (b >> 4) & 0x000F;
	}

	/*
	 * return the low byte of an int
	 */
	public static final byte low8(int i) {
		return (byte) (i & 0x00FF);
	}

	/*
	 * return the second lowest byte of an int
	 */
	public static final byte high8(int i) {
		return (byte) ((i >> 8) & 0x00FF);
	}

	/*
	 * check pos bit set in the byte b if bit set, return true, else return
	 * false
	 */
	public static final boolean isSet(byte b, int pos) {
		// pos counts from 1, so pos 1 tests the lowest bit.
		return (b & (1 << (pos - 1))) != 0;
	}

	public static String bytes2String(byte[] b, int offset) {
		byte[] hex = "0123456789ABCDEF".getBytes();
		// An offset equal to the length gives an empty string.
		byte[] buff = new byte[(b.length - offset) * 2];
		int i = offset, j = 0;
		while (i < b.length) {
			buff[j * 2] = hex[(b[i] >> 4) & 0x0f];
			buff[j * 2 + 1] = hex[b[i] & 0x0f];
			i++;
			j++;
		}
		return new String(buff);
	}

	public static byte[] HexString2Bytes(String hexstr) {
		// An odd trailing character is dropped.
		byte[] b = new byte[hexstr.length() / 2];
		int j = 0;
		for (int i = 0; i < b.length; i++) {
			char c0 = hexstr.charAt(j++);
			char c1 = hexstr.charAt(j++);
			b[i] = (byte) ((parse(c0) << 4) | parse(c1));
		}
		return b;
	}

	/**
	 * No validation: any character is reduced to some nibble by the mask.
	 */
	private static int parse(char c) {
		if (c >= 'a')
			return (c - 'a' + 10) & 0x0f;
		if (c >= 'A')
			return (c - 'A' + 10) & 0x0f;
		return (c - '0') & 0x0f;
	}

	public static byte h_l(int h, int l) {
		return (byte) (((h & 0x0000000f) << 4) | (l & 0x0000000f));
	}

	/**
	 * Reads h:l as a big-endian signed 16-bit value: 0xFF, 0xFE gives 0xFFFE, negated to 2, so -2.
	 */
	public static int signed16(byte h, byte l) {
		int value = ((h & 0xff) << 8) | (l & 0xff);
		if (h < 0) {
			value = (~value + 1) & 0xffff;
			value = value * -1;
		}
		return value;
	}

}
