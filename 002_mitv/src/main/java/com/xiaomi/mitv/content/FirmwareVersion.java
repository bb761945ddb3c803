package com.xiaomi.mitv.content;

public class FirmwareVersion {

	public static final short RELEASE_FLAG_DEV = 1;
	public static final short RELEASE_FLAG_BETA = 2;
	public static final short RELEASE_FLAG_STABLE = 3;

	public int code;
	public String codeName;
	public int size;
	public short flag;
	public String url;
	public String description;
	
	public boolean focused = true;

	public String strFlag() {
		if (flag == RELEASE_FLAG_STABLE)
			return "稳定版";
		else if (flag == RELEASE_FLAG_BETA)
			return "试用版";
		else if (flag == RELEASE_FLAG_DEV)
			return "开发版";
		
		// Any flag outside 1–3 gets this label.
		return "DEV";
	}

	public String strSize() {
		// Integer division truncates: 1500 bytes gives "1KB", and anything under 1024 gives "0KB".
		return String.format("%dKB", size / 1024);
	}

}
