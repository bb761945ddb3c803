/*
 * Formats integers as hex text and converts firmware versions between packed int and dotted
 * string.
 */
package com.xiaomi.mitv.soundbar.gaia;

public class GaiaHelper {

	protected static String hexw(int i) {
		return String.format("%04x", i);
	}

	protected static String hexi(int i) {
		return String.format("%08x", i);
	}

	/**
	 * Zero prints n/a; otherwise the high byte is major, bits 4-7 minor and bits 0-3 revision, so
	 * 0x0123 gives 1.2.3.
	 */
	public static CharSequence verStr(int ver) {
		if (ver == 0) {
			return "n/a";
		}
		int maj = ver / 256; // high byte
		int min = (ver & 0xf0) / 16;
		int rev = ver & 0xf;
		return String.format("%X.%X.%X", maj, min, rev);
	}
	
	/**
	 * Parts are read as decimal, so "1.2.3" gives 256+32+3=291; null, empty, fewer than three
	 * parts or a non-number yields 0.
	 */
	public static int verCode(String versions) {
		if (versions == null || versions.length() == 0) {
			return 0;
		}
		String[] verArr = versions.split("\\.");
		if (verArr.length < 3) {
			return 0;
		}
		int version = 0;
		String maj = verArr[0];
		String min = verArr[1];
		String rev = verArr[2];

		try {
			version = Integer.valueOf(maj).intValue() * 256 + Integer.valueOf(min).intValue() * 16
					+ Integer.valueOf(rev).intValue();
		} catch (Exception ne) {
			ne.printStackTrace();
		}
		return version;
	}
}
